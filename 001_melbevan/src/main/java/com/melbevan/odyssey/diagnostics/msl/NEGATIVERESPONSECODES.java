package com.melbevan.odyssey.diagnostics.msl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class. <p>
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="NRC" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "nrc" })
@XmlRootElement(name = "NEGATIVE_RESPONSE_CODES")
public class NEGATIVERESPONSECODES {

	// Each NRC element binds to an NRCDEF. With field access, JAXB fills this list directly rather
	// than through the getter.
	@XmlElement(name = "NRC", required = true)
	protected List<NRCDEF> nrc;

	/**
	 * Gets the value of the nrc property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the nrc property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getNRC().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link NRCDEF }
	 * 
	 * 
	 */
	public List<NRCDEF> getNRC() {
		// Every call returns the same live list, created empty on first use. There is no setter,
		// so replace the contents with clear() and addAll().
		if (nrc == null) {
			nrc = new ArrayList<NRCDEF>();
		}
		return this.nrc;
	}

}
