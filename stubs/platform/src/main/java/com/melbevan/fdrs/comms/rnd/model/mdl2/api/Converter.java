// Stand-in for the platform's signal converter.
package com.melbevan.fdrs.comms.rnd.model.mdl2.api;

import java.util.List;

public interface Converter {
    String getId();

    List<NumParameter> getNumParameter();

    List<EnumParameter> getEnumParameter();

    AsciiParameters getAsciiParameters();
}
