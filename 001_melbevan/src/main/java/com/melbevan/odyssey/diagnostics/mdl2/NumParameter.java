package com.melbevan.odyssey.diagnostics.mdl2;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/** Class which implements the Jaxb unmarshaller for num parameter */
//CHECKSTYLE:OFF
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "denominator",
    "numerator",
    "offset",
    "units",
    "rangeLow",
    "rangeHigh"
})
@XmlRootElement(name = "num-parameter")
public class NumParameter {

    // BigInteger accepts a whole number of any size. A zero value is stored as is.
    @XmlElement(required = true)
    protected BigInteger denominator;
    // propOrder puts numerator after denominator in marshalled output.
    @XmlElement(required = true)
    protected BigInteger numerator;
    // Having no annotation, this is still bound under its field name, "offset". As a primitive it
    // reads 0.0 when absent, so absent and zero look the same.
    protected float offset;
    @XmlElement(required = true)
    protected String units;
    // A primitive float, so a missing range-low reads as 0.0 rather than null.
    @XmlElement(name = "range-low")
    protected float rangeLow;
    // A missing range-high also reads as 0.0, giving a range of 0.0 to 0.0 when both are absent.
    @XmlElement(name = "range-high")
    protected float rangeHigh;
    @XmlAttribute(name = "id")
    protected BigInteger id;

    /**
     * Gets the value of the denominator property.
     * 
     * @return possible object is {@link BigInteger }
     *     
     */
    public BigInteger getDenominator() {
        return denominator;
    }

    /**
     * Sets the value of the denominator property.
     * 
     * @param value allowed object is {@link BigInteger }
     *     
     */
    public void setDenominator(BigInteger value) {
        this.denominator = value;
    }

    /**
     * Gets the value of the numerator property.
     * 
     * @return possible object is {@link BigInteger }
     *     
     */
    public BigInteger getNumerator() {
        return numerator;
    }

    /**
     * Sets the value of the numerator property.
     * 
     * @param value allowed object is {@link BigInteger }
     *     
     */
    public void setNumerator(BigInteger value) {
        this.numerator = value;
    }

    /**
     * Gets the value of the offset property.
     * 
     */
    public float getOffset() {
        return offset;
    }

    /**
     * Sets the value of the offset property.
     * 
     */
    public void setOffset(float value) {
        this.offset = value;
    }

    /**
     * Gets the value of the units property.
     * 
     * @return possible object is {@link String }
     *     
     */
    public String getUnits() {
        return units;
    }

    /**
     * Sets the value of the units property.
     * 
     * @param value allowed object is {@link String }
     *     
     */
    public void setUnits(String value) {
        this.units = value;
    }

    /**
     * Gets the value of the rangeLow property.
     * 
     */
    public float getRangeLow() {
        return rangeLow;
    }

    /**
     * Sets the value of the rangeLow property.
     * 
     */
    public void setRangeLow(float value) {
        this.rangeLow = value;
    }

    /**
     * Gets the value of the rangeHigh property.
     * 
     */
    public float getRangeHigh() {
        return rangeHigh;
    }

    /**
     * Sets the value of the rangeHigh property.
     * 
     */
    public void setRangeHigh(float value) {
        this.rangeHigh = value;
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
