package com.melbevan.odyssey.diagnostics.mdl2;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/** Class which implements the Jaxb unmarshaller for bcd parameters */
//CHECKSTYLE:OFF
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "justification",
    "bcdFillValue"
})
@XmlRootElement(name = "bcd-parameters")
public class BcdParameters {

    // Field access binds these fields directly, bypassing the accessors below. A field renamed
    // here must also be renamed in propOrder.
    @XmlElement(required = true)
    protected String justification;
    // The hyphenated XML name is given explicitly. Without schema validation, a missing element
    // leaves this null.
    @XmlElement(name = "bcd-fill-value", required = true)
    protected String bcdFillValue;
    // This is an attribute, so it is not listed in propOrder. It is null when absent.
    @XmlAttribute(name = "id")
    protected BigInteger id;

    /**
     * Gets the value of the justification property.
     * 
     * @return possible object is {@link String }
     *     
     */
    public String getJustification() {
        return justification;
    }

    /**
     * Sets the value of the justification property.
     * 
     * @param value allowed object is {@link String }
     *     
     */
    public void setJustification(String value) {
        this.justification = value;
    }

    /**
     * Gets the value of the bcdFillValue property.
     * 
     * @return possible object is {@link String }
     *     
     */
    public String getBcdFillValue() {
        return bcdFillValue;
    }

    /**
     * Sets the value of the bcdFillValue property.
     * 
     * @param value allowed object is {@link String }
     *     
     */
    public void setBcdFillValue(String value) {
        this.bcdFillValue = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return possible object is {@link BigInteger }
     *     
     */
    public BigInteger getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value allowed object is {@link BigInteger }
     *     
     */
    public void setId(BigInteger value) {
        this.id = value;
    }

}
