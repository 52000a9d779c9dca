package com.melbevan.odyssey.diagnostics.msl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Master Service List
 * 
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
 *         &lt;element ref="SERVICE" maxOccurs="unbounded"/>
 *         &lt;element ref="NEGATIVE_RESPONSE_CODES"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "service", "negativeresponsecodes" })
@XmlRootElement(name = "MASTER_SERVICE_LIST")
public class MASTERSERVICELIST {

	// required is checked only when a schema is set for validation, not by this class, so either
	// field can still be absent after unmarshalling.
	@XmlElement(name = "SERVICE", required = true)
	protected List<SERVICE> service;
	@XmlElement(name = "NEGATIVE_RESPONSE_CODES", required = true)
	protected NEGATIVERESPONSECODES negativeresponsecodes;

	/**
	 * Gets the value of the service property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the service property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getSERVICE().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link SERVICE }
	 * 
	 * 
	 */
	public List<SERVICE> getSERVICE() {
		// The list is created on first access, so callers never receive null. The field itself
		// stays null until then, and an empty list writes out no SERVICE elements.
		if (service == null) {
			service = new ArrayList<SERVICE>();
		}
		return this.service;
	}

	/**
	 * Gets the value of the negativeresponsecodes property.
	 * 
	 * @return possible object is {@link NEGATIVERESPONSECODES }
	 * 
	 */
	public NEGATIVERESPONSECODES getNEGATIVERESPONSECODES() {
		// Returns null when the element was missing from the input or was never set.
		return negativeresponsecodes;
	}

	/**
	 * Sets the value of the negativeresponsecodes property.
	 * 
	 * @param value
	 *            allowed object is {@link NEGATIVERESPONSECODES }
	 * 
	 */
	public void setNEGATIVERESPONSECODES(NEGATIVERESPONSECODES value) {
		this.negativeresponsecodes = value;
	}

}
