// Stand-in for the platform's GMRDB data definition of a subfield.
package com.melbevan.fdrs.core.model.common.api;

public interface DataDefinition {
    EnumeratedParameters getEnumeratedParameters();

    NumericParameters getNumericParameters();

    DataType getDataType();
}
