package com.melbevan.odyssey.diagnostics.mdl2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/** Class which implements the Jaxb unmarshaller for signal list */
//CHECKSTYLE:OFF
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "signal"
})
@XmlRootElement(name = "signals")
public class Signals {

    // Holds the MDL2 SignalType subclass, so each signal carries type and converter-id as well.
    @XmlElement(required = true)
    protected List<SignalType> signal;

    /**
     * Gets the value of the signal property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the signal property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getSignal().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link SignalType }
     * 
     * 
     */
    public List<SignalType> getSignal() {
        // Created on first access, so an absent signal list reads as empty, never null.
        if (signal == null) {
            signal = new ArrayList<SignalType>();
        }
        return this.signal;
    }

}
