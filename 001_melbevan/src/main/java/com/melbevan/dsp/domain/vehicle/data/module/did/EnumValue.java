/*
 * Stores one enumerated state as its raw value text, a description id and a description
 * translation key, each settable on its own. Equality and the hash cover all three fields, so two
 * states with the same value but different descriptions are distinct.
 */
package com.melbevan.dsp.domain.vehicle.data.module.did;

import java.io.Serializable;
import java.util.Objects;

/**
 * One state of an enumerated parameter: its raw value text ("0x01", "1" or "0x0001") and its
 * description, by id or by translation key.
 */
public class EnumValue implements Serializable {
	private static final long serialVersionUID = 2285315384791547613L;
	private String value;
	private Short descriptionId;
	private String descriptionTranslationKey;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Short getDescriptionId() {
		return descriptionId;
	}

	public void setDescriptionId(Short descriptionId) {
		this.descriptionId = descriptionId;
	}

	public String getDescriptionTranslationKey() {
		return descriptionTranslationKey;
	}

	public void setDescriptionTranslationKey(String descriptionTranslationKey) {
		this.descriptionTranslationKey = descriptionTranslationKey;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal states always hash alike and
		// can be used in sets and as map keys.
		return Objects.hash(value, descriptionId, descriptionTranslationKey);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof EnumValue)) {
			return false;
		}
		EnumValue other = (EnumValue) obj;
		return Objects.equals(value, other.value) && Objects.equals(descriptionId, other.descriptionId)
				&& Objects.equals(descriptionTranslationKey, other.descriptionTranslationKey);
	}
}
