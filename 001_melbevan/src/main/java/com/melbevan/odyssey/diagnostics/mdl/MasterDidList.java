package com.melbevan.odyssey.diagnostics.mdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The master-did-list element holds the signals and commands of a Master DID list (MDL).
 * 
 * <p>
 * Java class for anonymous complex type
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
				"signal",
				"command"
		})
@XmlRootElement(name = "master-did-list")
public class MasterDidList {

	@XmlElement(required = true)
	protected List<SignalType> signal;

	// With no annotation, the element name defaults to "command" and is namespace-qualified per
	// the package setting. Unlike signal, zero commands are allowed.
	protected List<Command> command;

	@XmlAttribute(name = "id", required = true)
	protected String id;

	/**
	 * Gets the value of the signal property, the live list of signal elements.
	 * 
	 * 
	 */
	public List<SignalType> getSignal() {
		// The list is created lazily so callers can add to it directly. It is live, not a copy.
		if (this.signal == null) {
			this.signal = new ArrayList<>();
		}
		return this.signal;
	}

	/**
	 * Gets the value of the command property, the live list of command elements.
	 * 
	 * 
	 */
	public List<Command> getCommand() {
		if (this.command == null) {
			this.command = new ArrayList<>();
		}
		return this.command;
	}

	/**
	 * Gets the value of the id property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setId(String value) {
		this.id = value;
	}

}
