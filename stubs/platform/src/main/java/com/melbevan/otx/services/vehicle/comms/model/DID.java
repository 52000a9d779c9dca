// Stand-in for the platform's DID model: a DID read from a module with its decoded subfields.
package com.melbevan.otx.services.vehicle.comms.model;

import java.util.ArrayList;
import java.util.List;

public class DID {
    private final String id;
    private final List<DIDSubfield> subfields = new ArrayList<>();

    public DID(String id, String type, short size) {
        this.id = id;
    }

    public void addSubfield(DIDSubfield subfield) {
        subfields.add(subfield);
    }

    public String getId() {
        return id;
    }

    public List<DIDSubfield> getSubfields() {
        return subfields;
    }
}
