package com.melbevan.odyssey.diagnostics.mdl;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for signal-type complex type.
 * 
 * <pre>
 * &lt;complexType name="signal-type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="modules"/>
 *         &lt;element ref="complex-tools"/>
 *       &lt;/sequence>
 *       &lt;attribute name="mdl-id" use="required" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="signal-id" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="did-name" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="lsb" use="required" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="msb" use="required" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="spec" use="required">
 *         &lt;simpleType>
 *           &lt;restriction base="{http://www.w3.org/2001/XMLSchema}NCName">
 *           &lt;/restriction>
 *         &lt;/simpleType>
 *       &lt;/attribute>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "signal-type", propOrder = {
				"modules",
				"complexTools"
		})
@XmlSeeAlso({
		// XmlSeeAlso adds the listed mdl2 class to any JAXBContext built from this one. Removing
		// it leaves that class unbound unless it is registered some other way.
		com.melbevan.odyssey.diagnostics.mdl2.SignalType.class
})
public class SignalType {

	// This is a named type with no root element annotation. It is bound either as MasterDidList's
	// signal items or wrapped through ObjectFactory.createSignal.
	@XmlElement(required = true)
	protected Modules modules;

	@XmlElement(name = "complex-tools", required = true)
	protected ComplexTools complexTools;

	// xs:integer has no upper bound, hence BigInteger rather than long.
	@XmlAttribute(name = "mdl-id", required = true)
	protected BigInteger mdlId;

	@XmlAttribute(name = "signal-id")
	protected String signalId;

	// This mirrors Command, except that the name attribute is did-name rather than cmd-name and
	// lsb and msb are required here.
	@XmlAttribute(name = "did-name", required = true)
	protected String didName;

	// "required" only constrains the schema. Without validation, a document lacking lsb or msb
	// still unmarshals and leaves the field null.
	@XmlAttribute(name = "lsb", required = true)
	protected BigInteger lsb;

	@XmlAttribute(name = "msb", required = true)
	protected BigInteger msb;

	// Whitespace is collapsed as in Command.spec: surrounding spaces are dropped and inner runs
	// become one space.
	@XmlAttribute(name = "spec", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlSchemaType(name = "NCName")
	protected String spec;

	/**
	 * Gets the value of the modules property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Modules }
	 *     
	 */
	public Modules getModules() {
		return modules;
	}

	/**
	 * Sets the value of the modules property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Modules }
	 *     
	 */
	public void setModules(Modules value) {
		this.modules = value;
	}

	/**
	 * Gets the value of the complexTools property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link ComplexTools }
	 *     
	 */
	public ComplexTools getComplexTools() {
		return complexTools;
	}

	/**
	 * Sets the value of the complexTools property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link ComplexTools }
	 *     
	 */
	public void setComplexTools(ComplexTools value) {
		this.complexTools = value;
	}

	/**
	 * Gets the value of the mdlId property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link BigInteger }
	 *     
	 */
	public BigInteger getMdlId() {
		return mdlId;
	}

	/**
	 * Sets the value of the mdlId property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link BigInteger }
	 *     
	 */
	public void setMdlId(BigInteger value) {
		this.mdlId = value;
	}

	/**
	 * Gets the value of the signalId property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getSignalId() {
		return signalId;
	}

	/**
	 * Sets the value of the signalId property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setSignalId(String value) {
		this.signalId = value;
	}

	/**
	 * Gets the value of the didName property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getDidName() {
		return didName;
	}

	/**
	 * Sets the value of the didName property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setDidName(String value) {
		this.didName = value;
	}

	/**
	 * Gets the value of the lsb property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link BigInteger }
	 *     
	 */
	public BigInteger getLsb() {
		return lsb;
	}

	/**
	 * Sets the value of the lsb property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link BigInteger }
	 *     
	 */
	public void setLsb(BigInteger value) {
		this.lsb = value;
	}

	/**
	 * Gets the value of the msb property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link BigInteger }
	 *     
	 */
	public BigInteger getMsb() {
		return msb;
	}

	/**
	 * Sets the value of the msb property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link BigInteger }
	 *     
	 */
	public void setMsb(BigInteger value) {
		this.msb = value;
	}

	/**
	 * Gets the value of the spec property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getSpec() {
		return spec;
	}

	/**
	 * Sets the value of the spec property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setSpec(String value) {
		this.spec = value;
	}

}
