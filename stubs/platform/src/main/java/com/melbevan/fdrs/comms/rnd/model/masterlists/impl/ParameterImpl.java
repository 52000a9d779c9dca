// Stand-in for the platform's plain master-list tool parameter.
package com.melbevan.fdrs.comms.rnd.model.masterlists.impl;

import com.melbevan.fdrs.masterlists.Parameter;

public class ParameterImpl implements Parameter {
    private final String id;
    private final String type;
    private final String value;

    public ParameterImpl(String id, String type, String value) {
        this.id = id;
        this.type = type;
        this.value = value;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getValue() {
        return value;
    }
}
