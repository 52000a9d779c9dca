// Stand-in for the platform's GMRDB DID subfield.
package com.melbevan.fdrs.core.model.common.api;

import java.util.List;

public interface SubField {
    List<DataDefinition> getDataDefinition();

    int getMostSigBit();

    int getLeastSigBit();
}
