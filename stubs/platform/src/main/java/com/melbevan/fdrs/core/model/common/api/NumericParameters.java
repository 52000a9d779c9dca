// Stand-in for the platform's GMRDB numeric scaling: value = raw * numerator / denominator + offset.
package com.melbevan.fdrs.core.model.common.api;

public interface NumericParameters {
    long getNumerator();

    long getDenominator();

    float getOffset();

    String getUnits();

    float getRangeLow();

    float getRangeHigh();
}
