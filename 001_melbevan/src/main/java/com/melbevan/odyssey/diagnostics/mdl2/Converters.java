package com.melbevan.odyssey.diagnostics.mdl2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/** Class which implements the Jaxb unmarshaller for converter list */
//CHECKSTYLE:OFF
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "converter"
})
@XmlRootElement(name = "converters")
public class Converters {

    // Marked required, which only shapes the schema. Without validation an empty converters
    // element still reads as an empty list.
    @XmlElement(required = true)
    protected List<Converter> converter;

    /**
     * Gets the value of the converter property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the converter property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getConverter().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Converter }
     * 
     * 
     */
    public List<Converter> getConverter() {
        // Lazily created so callers never see null. The same list is returned on every call.
        if (converter == null) {
            converter = new ArrayList<Converter>();
        }
        return this.converter;
    }

}
