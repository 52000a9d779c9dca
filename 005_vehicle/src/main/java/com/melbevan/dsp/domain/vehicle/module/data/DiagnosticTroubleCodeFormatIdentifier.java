package com.melbevan.dsp.domain.vehicle.module.data;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Holds a module address with copies of its format identifier bytes and DTC count bytes. The
 * constructor and both getters clone the arrays, so neither the caller's arrays nor the returned
 * ones share storage with the stored fields; null arrays make the constructor throw
 * NullPointerException. Equality and hashing use the address and the array contents. Ordering
 * treats every pair as equal.
 */
public class DiagnosticTroubleCodeFormatIdentifier implements Comparable<DiagnosticTroubleCodeFormatIdentifier> {

	private int moduleAddr;
	private byte[] formatIdentifier;
	private byte[] dtcCount;

	public DiagnosticTroubleCodeFormatIdentifier(int moduleAddr, byte[] formatIdentifier,
			byte[] dtcCount) {
		this.formatIdentifier = formatIdentifier.clone();
		this.dtcCount = dtcCount.clone();
		this.moduleAddr = moduleAddr;
	}

	public byte[] getFormatIdentifier() {
		return formatIdentifier.clone();
	}

	public int getModuleAddress() {

		return moduleAddr;
	}

	public byte[] getDtcCount() {
		return dtcCount.clone();
	}

	@Override
	public int compareTo(DiagnosticTroubleCodeFormatIdentifier o) {
		// Every comparison returns 0, so ordering never distinguishes instances.
		return 0;
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DiagnosticTroubleCodeFormatIdentifier dtcObj1 = (DiagnosticTroubleCodeFormatIdentifier) o;
        // EqualsBuilder compares the arrays element by element, not by reference.
        return new EqualsBuilder()
                .append(this.moduleAddr, dtcObj1.moduleAddr)
                .append(this.formatIdentifier,dtcObj1.formatIdentifier)
                .append(this.dtcCount, dtcObj1.dtcCount)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal instances hash alike.
        return new HashCodeBuilder()
                .append(this.moduleAddr)
                .append(this.formatIdentifier)
                .append(this.dtcCount)
                .toHashCode();
    }
}
