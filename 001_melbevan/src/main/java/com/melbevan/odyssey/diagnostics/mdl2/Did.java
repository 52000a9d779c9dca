package com.melbevan.odyssey.diagnostics.mdl2;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/** Class which implements the Jaxb unmarshaller for did */
//CHECKSTYLE:OFF
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "did")
public class Did {

    // Size in bytes. Null when the attribute is absent.
    @XmlAttribute(name = "size")
    protected BigInteger size;
    // A DID type name such as "packeted"; callers upper-case it before looking it up.
    @XmlAttribute(name = "type")
    protected String type;

    /**
     * Gets the value of the size property.
     * 
     * @return possible object is {@link BigInteger }
     *     
     */
    public BigInteger getSize() {
        return size;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return possible object is {@link String }
     *     
     */
    public String getType() {
        return type;
    }

}
