/*
 * Singleton registry that interns DID state description strings as short ids. It keeps the
 * DidStates collection that getData exposes for saving.
 */
package com.melbevan.dsp.domain.vehicle.data.api.impl;

import com.melbevan.dsp.domain.vehicle.data.module.did.state.DidState;
import com.melbevan.dsp.domain.vehicle.data.module.did.state.DidStates;

import java.util.HashMap;
import java.util.Map;

public class DidStateService extends DataService {
    private DidStates states;
    private final Map<String, Short> descriptionsToIds = new HashMap<>();
    private final Map<Short, String> idsToDescriptions = new HashMap<>();
    private static final DidStateService INSTANCE_DSS = new DidStateService();

    public static DidStateService getInstance() {
        return INSTANCE_DSS;
    }

    private DidStateService() {
        states = new DidStates();
    }

    /**
     * A repeated description returns its first id. A new one takes the next id from DidStates,
     * goes into both maps and is added as a DidState. For example, interning "Off" twice yields
     * one id and one DidState.
     */
    public Short getIdForDescription(String desc) {
        Short id = descriptionsToIds.get(desc);
        if (id == null) {
            id = states.getMaxStateIdAndIncrement();
            descriptionsToIds.put(desc, id);
            idsToDescriptions.put(id, desc);

            DidState state = new DidState(id, desc);
            states.add(state);
        }
        return id;
    }

    /**
     * Null when this service never assigned the id.
     */
    public String getDescription(Short id) {
        return idsToDescriptions.get(id);
    }

    public DidStates getDidStates() {
        return states;
    }

    @Override
    protected Object getData() {
        return states;
    }
}
