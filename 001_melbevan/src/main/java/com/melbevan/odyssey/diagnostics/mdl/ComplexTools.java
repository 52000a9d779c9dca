package com.melbevan.odyssey.diagnostics.mdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for complex-tools element declaration.
 * 
 * <pre>
 * &lt;element name="complex-tools">
 *   &lt;complexType>
 *     &lt;complexContent>
 *       &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *         &lt;sequence>
 *           &lt;element ref="complex-tool" maxOccurs="unbounded"/>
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
				"complexTool"
		})
@XmlRootElement(name = "complex-tools")
public class ComplexTools {

	@XmlElement(name = "complex-tool", required = true)
	protected List<ComplexTool> complexTool;

	/**
	 * Gets the value of the complexTool property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the complexTool property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 *    getComplexTool().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ComplexTool }
	 * 
	 * 
	 */
	public List<ComplexTool> getComplexTool() {
		// The list is created on first access, so this getter never returns null. Null only means
		// no complex-tool was read or added yet. An empty list marshals to a bare complex-tools
		// element, although the schema needs at least one child.
		if (complexTool == null) {
			complexTool = new ArrayList<>();
		}
		return this.complexTool;
	}

}
