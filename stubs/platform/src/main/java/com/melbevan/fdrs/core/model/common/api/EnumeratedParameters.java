// Stand-in for the platform's GMRDB enumerated states.
package com.melbevan.fdrs.core.model.common.api;

import java.util.List;

public interface EnumeratedParameters {
    List<? extends EnumMember> getEnumMember();
}
