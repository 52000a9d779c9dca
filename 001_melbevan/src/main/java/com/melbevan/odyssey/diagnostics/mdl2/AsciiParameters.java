package com.melbevan.odyssey.diagnostics.mdl2;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/** Class which implements the Jaxb unmarshaller for ascii parameters */
//CHECKSTYLE:OFF
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "justification",
    "asciiFillValue"
})
@XmlRootElement(name = "ascii-parameters")
public class AsciiParameters {

    // Field access binds these fields directly, so JAXB reads and writes them without calling the
    // accessors below. Renaming a field means updating propOrder to match.
    @XmlElement(required = true)
    protected String justification;
    // The XML name is hyphenated, so it is given explicitly rather than taken from the field name.
    // Without schema validation, a missing element leaves this null.
    @XmlElement(name = "ascii-fill-value", required = true)
    protected String asciiFillValue;
    // Bound as an attribute, so it stays out of propOrder. It is null when the attribute is
    // absent.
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
     * Gets the value of the asciiFillValue property.
     * 
     * @return possible object is {@link String }
     *     
     */
    public String getAsciiFillValue() {
        return asciiFillValue;
    }

    /**
     * Sets the value of the asciiFillValue property.
     * 
     * @param value allowed object is {@link String }
     *     
     */
    public void setAsciiFillValue(String value) {
        this.asciiFillValue = value;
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
