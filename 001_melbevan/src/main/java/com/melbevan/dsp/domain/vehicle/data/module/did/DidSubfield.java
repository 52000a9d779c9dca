/*
 * Describes one signal within a DID: its bit range, DID size and type, data type, converter id,
 * spec, node addresses and tools. The constructor builds it from a SignalType, decoding numeric
 * strings and collecting each module's node address, and copies size and type only when a Did is
 * given. getKey combines id, lsb and msb into a string key.
 */
package com.melbevan.dsp.domain.vehicle.data.module.did;

import com.melbevan.dsp.domain.vehicle.data.module.did.tool.Tool;
import com.melbevan.odyssey.diagnostics.mdl.Module;
import com.melbevan.odyssey.diagnostics.mdl.Modules;
import com.melbevan.odyssey.diagnostics.mdl2.Did;
import com.melbevan.odyssey.diagnostics.mdl2.SignalType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DidSubfield implements Serializable {
	private static final long serialVersionUID = -5462369476680386511L;
	private int id;
	private String shortName;
	private short msb;
	private short lsb;
	private short size;
	private DidType didType;
	private DataType dataType;
	private short converterId;
	private String spec;
	private List<Short> nodes;
	private List<Tool> tools;
	private boolean isSnapshotEnabled;

	public DidSubfield(SignalType signal, DataType dataType, Short converterId, List<Tool> tools, Did did, Boolean isSnapshotEnabled) {

		// Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so a name "0xF190"
		// gives id 61840; a non-numeric name throws NumberFormatException.
		setId(Integer.decode(signal.getDidName()));
		setShortName(signal.getSignalId());
		setLsb(signal.getLsb().shortValue());
		setMsb(signal.getMsb().shortValue());
		// Without a Did, size stays 0 and didType stays null. An unknown type name makes valueOf
		// throw IllegalArgumentException, unlike DidType.getDidTypeforName, which returns null.
		if (did != null) {
			setSize(did.getSize().shortValue());
			setDidType(DidType.valueOf(did.getType().toUpperCase(Locale.ENGLISH)));
		}
		setDataType(dataType);
		setSpec(signal.getSpec());
		// A null converterId is stored as -1.
		if (converterId != null) {
			setConverterId(converterId.shortValue());
		} else {
			setConverterId((short) -1);
		}
		setTools(tools);
		List<Short> nodes = new ArrayList<>();
		Modules modules = signal.getModules();
		// The Boolean is unboxed here, so a null isSnapshotEnabled throws NullPointerException.
		setSnapshotEnabled(isSnapshotEnabled);
		// Each node address goes through Short.decode, so "0x726" gives 1830, and a value above
		// 32767 throws NumberFormatException.
		for (Module module : modules.getModule()) {
			nodes.add(Short.decode(module.getNodeAddress()));
		}
		setNodes(nodes);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public short getMsb() {
		return msb;
	}

	public void setMsb(short msb) {
		this.msb = msb;
	}

	public short getLsb() {
		return lsb;
	}

	public void setLsb(short lsb) {
		this.lsb = lsb;
	}

	public short getSize() {
		return size;
	}

	public void setSize(short size) {
		this.size = size;
	}

	public DidType getDidType() {
		return didType;
	}

	public void setDidType(DidType didType) {
		this.didType = didType;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public short getConverterId() {
		return converterId;
	}

	public void setConverterId(short converterId) {
		this.converterId = converterId;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public List<Short> getNodes() {
		return nodes;
	}

	public void setNodes(List<Short> modules) {
		this.nodes = modules;
	}

	public List<Tool> getTools() {
		return tools;
	}

	public void setTools(List<Tool> tools) {
		this.tools = tools;
	}

	public boolean isSnapshotEnabled() {
		return isSnapshotEnabled;
	}

	public void setSnapshotEnabled(boolean isSnapshotEnabled) {
		this.isSnapshotEnabled = isSnapshotEnabled;
	}

	/**
	 * For id 61840, lsb 0 and msb 7 the key is "61840:0:7".
	 */
	public String getKey() {
		return (this.getId() + ":" + this.getLsb() + ":" + this.getMsb());
	}
}
