/*
 * The root object Jackson fills from the DID JSON file: the list of DID definitions.
 */
package com.melbevan.dsp.domain.vehicle.data.module.did.variablelength.config;

import java.util.List;

public class DidConfig {
    private List<DidDefinition> dids;

    public List<DidDefinition> getDids() {
        return dids;
    }
    public void setDids(List<DidDefinition> dids) {
        this.dids = dids;
    }

}
