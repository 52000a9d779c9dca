package com.melbevan.odyssey.diagnostics.mdl2;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/** Class which implements the Jaxb unmarshaller for signals */
//CHECKSTYLE:OFF
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "signal-type")
@SuppressFBWarnings("NM_SAME_SIMPLE_NAME_AS_SUPERCLASS")
public class SignalType
    extends com.melbevan.odyssey.diagnostics.mdl.SignalType
{

    /**
     * These attributes add to those bound by the mdl superclass, which has the same simple name.
     * The FindBugs suppression is for that name clash. type is a plain String, so any value is
     * accepted.
     */
    @XmlAttribute(name = "type")
    protected String type;
    /**
     * The hyphenated attribute name is mapped explicitly. This is null when the attribute is
     * absent.
     */
    @XmlAttribute(name = "converter-id")
    protected BigInteger converterId;

    /**
     * Gets the value of the type property.
     * 
     * @return possible object is {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value allowed object is {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the converterId property.
     * 
     * @return possible object is {@link BigInteger }
     *     
     */
    public BigInteger getConverterId() {
        return converterId;
    }

    /**
     * Sets the value of the converterId property.
     * 
     * @param value allowed object is {@link BigInteger }
     *     
     */
    public void setConverterId(BigInteger value) {
        this.converterId = value;
    }

}
