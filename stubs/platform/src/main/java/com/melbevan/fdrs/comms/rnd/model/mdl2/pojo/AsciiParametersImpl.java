// Stand-in for the platform's plain text converter settings.
package com.melbevan.fdrs.comms.rnd.model.mdl2.pojo;

import com.melbevan.fdrs.comms.rnd.model.mdl2.api.AsciiParameters;

public class AsciiParametersImpl implements AsciiParameters {
    private String asciiFillValue;
    private String justification;

    @Override
    public String getAsciiFillValue() {
        return asciiFillValue;
    }

    @Override
    public void setAsciiFillValue(String value) {
        this.asciiFillValue = value;
    }

    @Override
    public String getJustification() {
        return justification;
    }

    @Override
    public void setJustification(String value) {
        this.justification = value;
    }
}
