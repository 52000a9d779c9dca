package com.melbevan.odyssey.diagnostics.mdl2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/** Class which implements the Jaxb unmarshaller for the master did list */
//CHECKSTYLE:OFF
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "dids",
    "converters",
    "signals",
    "commands"
})
@XmlRootElement(name = "master-did-list2")
public class MasterDidList2 {

    // propOrder fixes the children as dids, converters, signals, commands when marshalled. Without
    // schema validation a missing section leaves its field null.
    @XmlElement(required = true)
    protected Dids dids;
    @XmlElement(required = true)
    protected Converters converters;
    @XmlElement(required = true)
    protected Signals signals;
    @XmlElement(required = true)
    protected Commands commands;
    // Unlike the BigInteger ids on the other types, this id is kept as a String.
    @XmlAttribute(name = "id")
    protected String id;

    /**
     * Gets the value of the dids property.
     * 
     * @return possible object is {@link Dids }
     *     
     */
    public Dids getDids() {
        // Null if the dids element was absent, so callers walking the list should check first.
        return dids;
    }

    /**
     * Sets the value of the dids property.
     * 
     * @param value allowed object is {@link Dids }
     *     
     */
    public void setDids(Dids value) {
        this.dids = value;
    }

    /**
     * Gets the value of the converters property.
     * 
     * @return possible object is {@link Converters }
     *     
     */
    public Converters getConverters() {
        return converters;
    }

    /**
     * Sets the value of the converters property.
     * 
     * @param value allowed object is {@link Converters }
     *     
     */
    public void setConverters(Converters value) {
        this.converters = value;
    }

    /**
     * Gets the value of the signals property.
     * 
     * @return possible object is {@link Signals }
     *     
     */
    public Signals getSignals() {
        return signals;
    }

    /**
     * Sets the value of the signals property.
     * 
     * @param value allowed object is {@link Signals }
     *     
     */
    public void setSignals(Signals value) {
        this.signals = value;
    }

    /**
     * Gets the value of the commands property.
     * 
     * @return possible object is {@link Commands }
     *     
     */
    public Commands getCommands() {
        return commands;
    }

    /**
     * Sets the value of the commands property.
     * 
     * @param value allowed object is {@link Commands }
     *     
     */
    public void setCommands(Commands value) {
        this.commands = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return possible object is {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value allowed object is {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

}
