package com.melbevan.odyssey.diagnostics.msl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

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
 *         &lt;element ref="MODULES"/>
 *         &lt;element ref="NAME"/>
 *         &lt;element ref="NUMBER"/>
 *         &lt;element ref="NEGATIVE_RESPONSE_CODES" minOccurs="0"/>
 *         &lt;element ref="SPR_SUPPORTED" minOccurs="0"/>
 *         &lt;element ref="SUBFUNCTIONS_SUPPORTED" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="SERVICE_ID" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "modules", "name", "number", "negativeresponsecodes", "sprsupported",
		"subfunctionssupported" })
@XmlRootElement(name = "SERVICE")
public class SERVICE {

	// propOrder fixes the output order as MODULES, NAME, NUMBER, then the three optional elements,
	// whatever the order of the fields. Renaming a field without updating propOrder breaks the
	// binding.
	@XmlElement(name = "MODULES", required = true)
	protected MODULES modules;
	// CollapsedStringAdapter trims the name and reduces inner runs of whitespace to one space, so
	// "  Read   Data " becomes "Read Data". NUMBER has no adapter and keeps its whitespace.
	@XmlElement(name = "NAME", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	protected String name;
	// Held as text, not as a number, so no numeric parsing or range check happens here.
	@XmlElement(name = "NUMBER", required = true)
	protected String number;
	// Optional for each service; null means the element was absent. It is separate from the
	// NEGATIVE_RESPONSE_CODES element directly under MASTER_SERVICE_LIST.
	@XmlElement(name = "NEGATIVE_RESPONSE_CODES")
	protected NEGATIVERESPONSECODES negativeresponsecodes;
	@XmlElement(name = "SPR_SUPPORTED")
	protected SPRSUPPORTED sprsupported;
	@XmlElement(name = "SUBFUNCTIONS_SUPPORTED")
	protected SUBFUNCTIONSSUPPORTED subfunctionssupported;
	// Bound as an attribute, not a child element. required is checked only under schema
	// validation.
	@XmlAttribute(name = "SERVICE_ID", required = true)
	protected String serviceid;

	/**
	 * Gets the value of the modules property.
	 * 
	 * @return possible object is {@link MODULES }
	 * 
	 */
	public MODULES getMODULES() {
		// Returns null when the element is absent. Unlike the list getters, nothing is created on
		// demand here.
		return modules;
	}

	/**
	 * Sets the value of the modules property.
	 * 
	 * @param value
	 *            allowed object is {@link MODULES }
	 * 
	 */
	public void setMODULES(MODULES value) {
		this.modules = value;
	}

	/**
	 * Human Readable Name of the Service
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getNAME() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setNAME(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the number property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getNUMBER() {
		return number;
	}

	/**
	 * Sets the value of the number property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setNUMBER(String value) {
		this.number = value;
	}

	/**
	 * Gets the value of the negativeresponsecodes property.
	 * 
	 * @return possible object is {@link NEGATIVERESPONSECODES }
	 * 
	 */
	public NEGATIVERESPONSECODES getNEGATIVERESPONSECODES() {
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
	 * Gets the value of the subfunctionssupported property.
	 * 
	 * @return possible object is {@link SUBFUNCTIONSSUPPORTED }
	 * 
	 */
	public SUBFUNCTIONSSUPPORTED getSUBFUNCTIONSSUPPORTED() {
		return subfunctionssupported;
	}

	/**
	 * Sets the value of the subfunctionssupported property.
	 * 
	 * @param value
	 *            allowed object is {@link SUBFUNCTIONSSUPPORTED }
	 * 
	 */
	public void setSUBFUNCTIONSSUPPORTED(SUBFUNCTIONSSUPPORTED value) {
		this.subfunctionssupported = value;
	}

	/**
	 * Gets the value of the serviceid property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSERVICEID() {
		return serviceid;
	}

	/**
	 * Sets the value of the serviceid property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSERVICEID(String value) {
		this.serviceid = value;
	}

}
