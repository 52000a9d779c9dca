// Stand-in for the platform's GMRDB enumerated state.
package com.melbevan.fdrs.core.model.common.api;

public interface EnumMember {
    String getDescription();

    Long getEnumValue();
}
