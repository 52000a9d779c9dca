package com.melbevan.odyssey.diagnostics.msl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Modules that supports the service
 * 
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class. <p>
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="MODULE" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "module" })
@XmlRootElement(name = "MODULES")
public class MODULES {

	// With field access, JAXB fills this field directly rather than going through getMODULE().
	// When no MODULE element was read, the field stays null until the getter runs.
	@XmlElement(name = "MODULE", required = true)
	protected List<MODULE> module;

	/**
	 * Gets the value of the module property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the module property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getMODULE().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link MODULE }
	 * 
	 * 
	 */
	public List<MODULE> getMODULE() {
		// Lazy creation keeps callers free of null checks. Adding to or removing from the returned
		// list changes this object directly.
		if (module == null) {
			module = new ArrayList<MODULE>();
		}
		return this.module;
	}

}
