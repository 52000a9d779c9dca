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
 *         &lt;element ref="SPR_SUPPORTED" minOccurs="0"/>
 *         &lt;element ref="SUBFUNCTION_PARAMETER" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "sprsupported", "subfunctionparameter" })
@XmlRootElement(name = "SUBFUNCTIONS_SUPPORTED")
public class SUBFUNCTIONSSUPPORTED {

	// Optional and separate from SERVICE's own SPR_SUPPORTED; null means the element was absent at
	// this level.
	@XmlElement(name = "SPR_SUPPORTED")
	protected SPRSUPPORTED sprsupported;
	// The schema asks for at least one SUBFUNCTION_PARAMETER, but nothing here enforces it. When
	// none were read, callers get an empty list and must check isEmpty() themselves.
	@XmlElement(name = "SUBFUNCTION_PARAMETER", required = true)
	protected List<SUBFUNCTIONPARAMETER> subfunctionparameter;

	/**
	 * Gets the value of the sprsupported property.
	 * 
	 * @return possible object is {@link SPRSUPPORTED }
	 * 
	 */
	public SPRSUPPORTED getSPRSUPPORTED() {
		return sprsupported;
	}

	/**
	 * Sets the value of the sprsupported property.
	 * 
	 * @param value
	 *            allowed object is {@link SPRSUPPORTED }
	 * 
	 */
	public void setSPRSUPPORTED(SPRSUPPORTED value) {
		this.sprsupported = value;
	}

	/**
	 * Gets the value of the subfunctionparameter property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the subfunctionparameter property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getSUBFUNCTIONPARAMETER().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link SUBFUNCTIONPARAMETER }
	 * 
	 * 
	 */
	public List<SUBFUNCTIONPARAMETER> getSUBFUNCTIONPARAMETER() {
		// Created on first access and then returned as the same live list. propOrder writes
		// SPR_SUPPORTED before these parameters when marshalling.
		if (subfunctionparameter == null) {
			subfunctionparameter = new ArrayList<SUBFUNCTIONPARAMETER>();
		}
		return this.subfunctionparameter;
	}

}
