package com.melbevan.odyssey.diagnostics.mdl;

import com.melbevan.odyssey.diagnostics.parameters.ParameterSet;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="parameter-set" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="node-address" type="ECUAddress" />
 *       &lt;attribute name="prodspec-uid" use="required" type="uid" />
 *       &lt;attribute name="uid" type="uid" />
 *       &lt;attribute name="variant-id" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="enabled" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
				"parameterSet"
		})
@XmlRootElement(name = "override")
public class Override {

	// The namespace is given explicitly because parameter-set belongs to the Parameters schema.
	// Without it, the package default would place the element in the MDL namespace and existing
	// documents would not bind. Zero or more are allowed.
	@XmlElement(name = "parameter-set", namespace = "http://www.schemas.example/diagnostics/Parameters")
	protected List<ParameterSet> parameterSet;

	@XmlAttribute(name = "node-address")
	protected String nodeAddress;

	@XmlAttribute(name = "prodspec-uid", required = true)
	protected String prodspecUid;

	@XmlAttribute(name = "uid")
	protected String uid;

	// xs:integer is unbounded, hence BigInteger. This is null when the attribute is absent.
	@XmlAttribute(name = "variant-id")
	protected BigInteger variantId;

	// A primitive cannot be null, so a missing enabled attribute leaves this false. An absent
	// attribute and "false" cannot be told apart.
	@XmlAttribute(name = "enabled", required = true)
	protected boolean enabled;

	/**
	 * Gets the value of the parameterSet property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the parameterSet property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 *    getParameterSet().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ParameterSet }
	 * 
	 * 
	 */
	public List<ParameterSet> getParameterSet() {
		// The list is created on first access, so the getter never returns null. An override with
		// no parameter sets reads as an empty list.
		if (parameterSet == null) {
			parameterSet = new ArrayList<>();
		}
		return this.parameterSet;
	}

	/**
	 * Gets the value of the nodeAddress property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getNodeAddress() {
		return nodeAddress;
	}

	/**
	 * Sets the value of the nodeAddress property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setNodeAddress(String value) {
		this.nodeAddress = value;
	}

	/**
	 * Gets the value of the prodspecUid property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getProdspecUid() {
		return prodspecUid;
	}

	/**
	 * Sets the value of the prodspecUid property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setProdspecUid(String value) {
		this.prodspecUid = value;
	}

	/**
	 * Gets the value of the uid property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * Sets the value of the uid property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setUid(String value) {
		this.uid = value;
	}

	/**
	 * Gets the value of the variantId property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link BigInteger }
	 *     
	 */
	public BigInteger getVariantId() {
		return variantId;
	}

	/**
	 * Sets the value of the variantId property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link BigInteger }
	 *     
	 */
	public void setVariantId(BigInteger value) {
		this.variantId = value;
	}

	/**
	 * Gets the value of the enabled property.
	 * 
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Sets the value of the enabled property.
	 * 
	 */
	public void setEnabled(boolean value) {
		this.enabled = value;
	}

}
