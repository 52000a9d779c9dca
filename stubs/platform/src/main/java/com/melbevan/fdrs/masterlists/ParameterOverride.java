// Stand-in for the platform's complex tool override.
package com.melbevan.fdrs.masterlists;

public interface ParameterOverride {
    String getUid();

    String getProdspecUid();

    boolean getEnabled();
}
