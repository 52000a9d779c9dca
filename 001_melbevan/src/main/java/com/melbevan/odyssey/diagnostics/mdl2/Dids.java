package com.melbevan.odyssey.diagnostics.mdl2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/** Class which implements the Jaxb unmarshaller for DID list */
//CHECKSTYLE:OFF
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "did"
})
@XmlRootElement(name = "dids")
public class Dids {

    // Required only in the schema sense. With no did children this list is simply empty.
    @XmlElement(required = true)
    protected List<Did> did;

    /**
     * Gets the value of the did property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the did property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getDid().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Did }
     * 
     * 
     */
    public List<Did> getDid() {
        // Created on first access and kept, so edits to the returned list persist in this object.
        if (did == null) {
            did = new ArrayList<Did>();
        }
        return this.did;
    }

}
