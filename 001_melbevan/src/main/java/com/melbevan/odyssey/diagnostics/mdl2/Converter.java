package com.melbevan.odyssey.diagnostics.mdl2;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/** Class which implements the Jaxb unmarshaller for converter */
//CHECKSTYLE:OFF
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "numParameter",
    "enumParameter",
    "asciiParameters",
    "bcdParameters"
})
@XmlRootElement(name = "converter")
public class Converter {

    // This is a repeated, optional element, and each occurrence is appended to this list in
    // document order.
    @XmlElement(name = "num-parameter")
    protected List<NumParameter> numParameter;
    @XmlElement(name = "enum-parameter")
    protected List<EnumParameter> enumParameter;
    // A single optional child, null when the element is absent. Nothing here ties which parameter
    // field is filled to the type attribute.
    @XmlElement(name = "ascii-parameters")
    protected AsciiParameters asciiParameters;
    @XmlElement(name = "bcd-parameters")
    protected BcdParameters bcdParameters;
    // A missing id attribute leaves this null.
    @XmlAttribute(name = "id")
    protected BigInteger id;
    // Matched on the XML values in ConverterType, so the attribute reads "numeric", not "NUMERIC".
    @XmlAttribute(name = "type")
    protected ConverterType type;

    /**
     * Gets the value of the numParameter property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the numParameter property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getNumParameter().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link NumParameter }
     * 
     * 
     */
    public List<NumParameter> getNumParameter() {
        // Created on first access, so this never returns null, even when no num-parameter element
        // was read.
        if (numParameter == null) {
            numParameter = new ArrayList<NumParameter>();
        }
        return this.numParameter;
    }

    /**
     * Gets the value of the enumParameter property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the enumParameter property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getEnumParameter().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link EnumParameter }
     * 
     * 
     */
    public List<EnumParameter> getEnumParameter() {
        // Same lazy creation as the numeric list; an absent element gives an empty list.
        if (enumParameter == null) {
            enumParameter = new ArrayList<EnumParameter>();
        }
        return this.enumParameter;
    }

    /**
     * Gets the value of the asciiParameters property.
     * 
     * @return possible object is {@link AsciiParameters }
     *     
     */
    public AsciiParameters getAsciiParameters() {
        return asciiParameters;
    }

    /**
     * Sets the value of the asciiParameters property.
     * 
     * @param value allowed object is {@link AsciiParameters }
     *     
     */
    public void setAsciiParameters(AsciiParameters value) {
        this.asciiParameters = value;
    }

    /**
     * Gets the value of the bcdParameters property.
     * 
     * @return possible object is {@link BcdParameters }
     *     
     */
    public BcdParameters getBcdParameters() {
        return bcdParameters;
    }

    /**
     * Sets the value of the bcdParameters property.
     * 
     * @param value allowed object is {@link BcdParameters }
     *     
     */
    public void setBcdParameters(BcdParameters value) {
        this.bcdParameters = value;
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

    /**
     * Gets the value of the type property.
     * 
     * @return possible object is {@link ConverterType }
     *     
     */
    public ConverterType getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value allowed object is {@link ConverterType }
     *     
     */
    public void setType(ConverterType value) {
        this.type = value;
    }

}
