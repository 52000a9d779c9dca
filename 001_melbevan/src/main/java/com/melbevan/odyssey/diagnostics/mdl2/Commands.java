package com.melbevan.odyssey.diagnostics.mdl2;

import com.melbevan.odyssey.diagnostics.mdl.Command;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/** Class which implements the Jaxb unmarshaller for command list */
//CHECKSTYLE:OFF
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "command"
})
@XmlRootElement(name = "commands")
public class Commands {

    // Overrides the package's MDL2 namespace. These elements are matched in the MDL namespace
    // because the list holds Command from the mdl package.
    @XmlElement(namespace = "http://www.odyssey.melbevan.com/diagnostics/MDL")
    protected List<Command> command;

    /**
     * Gets the value of the command property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the command property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getCommand().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Command }
     * 
     * 
     */
    public List<Command> getCommand() {
        // Created lazily so callers never get null. An absent element and an empty one both yield
        // an empty list.
        if (command == null) {
            command = new ArrayList<Command>();
        }
        return this.command;
    }

}
