// Stand-in for the platform's enumerated converter state.
package com.melbevan.fdrs.comms.rnd.model.mdl2.api;

public interface EnumParameter {
    String getDescription();

    /** The raw value, e.g. "0x01", "1" or "0x0001". */
    String getValue();

    String getDescriptionTranslationKey();
}
