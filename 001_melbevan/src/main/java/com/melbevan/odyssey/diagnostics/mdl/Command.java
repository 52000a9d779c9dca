package com.melbevan.odyssey.diagnostics.mdl;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for anonymous complex type
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
				"modules",
				"complexTools"
		})
@XmlRootElement(name = "command")
public class Command {

	// Field access means JAXB reads and writes these fields directly and never calls the getters.
	// propOrder writes modules before complex-tools, so changing it changes the element order the
	// schema expects.
	@XmlElement(required = true)
	protected Modules modules;

	@XmlElement(name = "complex-tools", required = true)
	protected ComplexTools complexTools;

	// xs:integer has no upper bound, hence BigInteger. Without a validating Schema, "required"
	// only shapes the schema: a missing attribute leaves this null, and a null is marshalled as no
	// attribute.
	@XmlAttribute(name = "mdl-id", required = true)
	protected BigInteger mdlId;

	@XmlAttribute(name = "signal-id")
	protected String signalId;

	@XmlAttribute(name = "cmd-name", required = true)
	protected String cmdName;

	// Unlike in SignalType, lsb and msb are optional on a command, so callers must handle null for
	// both.
	@XmlAttribute(name = "lsb")
	protected BigInteger lsb;

	@XmlAttribute(name = "msb")
	protected BigInteger msb;

	// The adapter trims surrounding whitespace and collapses inner runs to one space, so "  A   B
	// " reads as "A B".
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
	 * Gets the value of the cmdName property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getCmdName() {
		return cmdName;
	}

	/**
	 * Sets the value of the cmdName property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setCmdName(String value) {
		this.cmdName = value;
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
