/*
 * Immutable copy of a master-list parameter's id, type and value, taken once at construction, so
 * later changes to the source are not seen. Type has no getter but still counts in equality and
 * the hash.
 */
package com.melbevan.dsp.domain.vehicle.data.module.did.tool;

import com.melbevan.fdrs.masterlists.Parameter;

import java.io.Serializable;
import java.util.Objects;

/**
 * A tool parameter copied from the master list: id, type and value text. Equal values are equal
 * parameters.
 */
public class Param implements Serializable {

	private static final long serialVersionUID = 5412287260851093521L;

	private final String id;
	private final String type;
	private final String value;

	/**
	 * Reads the three fields at once; a null parameter throws NullPointerException here.
	 */
	public Param(Parameter parameter) {
		this.id = parameter.getId();
		this.type = parameter.getType();
		this.value = parameter.getValue();
	}

	public String getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, type, value);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Param)) {
			return false;
		}
		Param other = (Param) obj;
		return Objects.equals(id, other.id) && Objects.equals(type, other.type) && Objects.equals(value, other.value);
	}
}
