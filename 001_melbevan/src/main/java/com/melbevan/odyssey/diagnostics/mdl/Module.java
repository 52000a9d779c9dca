package com.melbevan.odyssey.diagnostics.mdl;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "module")
public class Module {

	/**
	 * Required in the schema, but this can still be null after unmarshalling. The FindBugs
	 * suppressions on the accessors only silence static analysis and do not affect binding.
	 */
	@XmlAttribute(name = "node-address", required = true)
	protected String nodeAddress;

	/**
	 * Gets the value of the nodeAddress property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	@SuppressFBWarnings("NM_CONFUSING")
	public String getNodeAddress() {
		return nodeAddress;
	}

	/**
	 * Sets the value of the nodeAddress property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	@SuppressFBWarnings("NM_CONFUSING")
	public void setNodeAddress(String value) {
		this.nodeAddress = value;
	}

}
