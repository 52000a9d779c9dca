// Stand-in for the platform's text converter settings.
package com.melbevan.fdrs.comms.rnd.model.mdl2.api;

public interface AsciiParameters {
    /** E.g. "0x00". */
    String getAsciiFillValue();

    void setAsciiFillValue(String value);

    /** "left" or "right". */
    String getJustification();

    void setJustification(String value);
}
