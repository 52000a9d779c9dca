// Stand-in for the platform's numeric converter: value = raw * numerator / denominator + offset.
package com.melbevan.fdrs.comms.rnd.model.mdl2.api;

public interface NumParameter {
    long getNumerator();

    long getDenominator();

    float getOffset();

    String getUnits();

    float getRangeLow();

    float getRangeHigh();
}
