package com.melbevan.odyssey.diagnostics.mdl;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for modules element declaration.
 * 
 * <pre>
 * &lt;element name="modules">
 *   &lt;complexType>
 *     &lt;complexContent>
 *       &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *         &lt;sequence>
 *           &lt;element ref="module" maxOccurs="unbounded"/>
 *         &lt;/sequence>
 *       &lt;/restriction>
 *     &lt;/complexContent>
 *   &lt;/complexType>
 * &lt;/element>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
				"module"
		})
@XmlRootElement(name = "modules")
public class Modules {

	// Required with maxOccurs unbounded means the schema expects at least one module, but nothing
	// here enforces that.
	@XmlElement(required = true)
	protected List<Module> module;

	/**
	 * Gets the value of the module property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the module property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 *    getModule().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link Module }
	 * 
	 * 
	 */
	@SuppressFBWarnings("NM_CONFUSING")
	public List<Module> getModule() {
		// The list is created on first access, so the getter never returns null and a modules
		// element with no children reads as empty. Items added to the returned list are marshalled
		// directly.
		if (module == null) {
			module = new ArrayList<>();
		}
		return this.module;
	}

}
