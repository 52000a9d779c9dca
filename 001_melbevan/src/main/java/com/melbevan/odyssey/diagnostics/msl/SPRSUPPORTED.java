package com.melbevan.odyssey.diagnostics.msl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * suppressPosResponseMsgIndicationBit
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
 *   &lt;simpleContent>
 *     &lt;extension base="CONSTRAINT_YES_NO">
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "value" })
@XmlRootElement(name = "SPR_SUPPORTED")
public class SPRSUPPORTED {

	// The element's text content maps to the enum. Text other than exactly "yes" or "no" does not
	// map to a constant, so value can be null even when the element is present.
	@XmlValue
	protected CONSTRAINTYESNO value;

	/**
	 * Gets the value of the value property.
	 * 
	 * @return possible object is {@link CONSTRAINTYESNO }
	 * 
	 */
	public CONSTRAINTYESNO getValue() {
		return value;
	}

	/**
	 * Sets the value of the value property.
	 * 
	 * @param value
	 *            allowed object is {@link CONSTRAINTYESNO }
	 * 
	 */
	public void setValue(CONSTRAINTYESNO value) {
		this.value = value;
	}

}
