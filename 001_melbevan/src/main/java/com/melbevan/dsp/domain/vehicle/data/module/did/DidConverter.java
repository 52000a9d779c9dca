/*
 * Pairs a short id with the DidParameter that decodes bytes for that id, as a serializable bean
 * that can be built empty and filled through setters.
 */
package com.melbevan.dsp.domain.vehicle.data.module.did;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

public class DidConverter implements Serializable {
    private static final long serialVersionUID = 3956943089210412666L;

    private short id;
    private DidParameter converter;

    public DidConverter() {
    }

    /**
     * The Short id is unboxed, so passing null throws NullPointerException.
     */
    public DidConverter(Short id, DidParameter param) {
        this.id = id;
        this.converter = param;
    }

    public short getId() {
        return id;
    }

    public void setId(short id) {
        this.id = id;
    }

    /**
     * Binds the property as Object so that, with the XmlSeeAlso list on DidParameter, the concrete
     * parameter class is kept in XML.
     */
    @XmlElement(type = Object.class)
    public DidParameter getConverter() {
        return converter;
    }

    public void setConverter(DidParameter converter) {
        this.converter = converter;
    }

}
