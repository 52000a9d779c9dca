package com.melbevan.odyssey.diagnostics.msl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A Module that Supports the service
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
 *       &lt;attribute name="NODE_ADDRESS" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "MODULE")
public class MODULE {

	/**
	 * Bound as an XML attribute, not a child element. required is checked only under schema
	 * validation, so the getter can still return null.
	 */
	@XmlAttribute(name = "NODE_ADDRESS", required = true)
	protected String nodeaddress;

	/**
	 * Target Module
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getNODEADDRESS() {
		return nodeaddress;
	}

	/**
	 * Sets the value of the nodeaddress property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setNODEADDRESS(String value) {
		this.nodeaddress = value;
	}

}
