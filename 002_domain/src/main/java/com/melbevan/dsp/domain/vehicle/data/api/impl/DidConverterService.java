/*
 * Singleton registry that gives DID parameter converters short ids and maps both ways between ids
 * and parameters. It keeps the DidConverters collection that getData exposes for saving.
 * Parameters handed back out get the shared state-description decoder attached when they are
 * enumerated.
 */
package com.melbevan.dsp.domain.vehicle.data.api.impl;

import com.melbevan.dsp.domain.vehicle.data.module.did.DidConverter;
import com.melbevan.dsp.domain.vehicle.data.module.did.DidConverters;
import com.melbevan.dsp.domain.vehicle.data.module.did.DidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.EnumeratedDidParameter;

import java.util.HashMap;
import java.util.Map;

public class DidConverterService extends DataService {
    private DidConverters converters;
    /**
     * The two maps mirror each other: each id assigned in getIdForParam is put into both.
     */
    private final Map<DidParameter, Short> convertersToIds = new HashMap<>();
    private final Map<Short, DidParameter> idsToConverters = new HashMap<>();
    private static final DidConverterService INSTANCE_DCS = new DidConverterService();

    public static DidConverterService getInstance() {
        return INSTANCE_DCS;
    }

    private DidConverterService() {
        converters = new DidConverters();
    }

    /**
     * A parameter already in the map returns its stored id without growing the collection. An
     * unseen one takes the next id from DidConverters, is wrapped in a DidConverter, added to the
     * collection and recorded in both maps.
     */
    public Short getIdForParam(DidParameter param) {
        Short id = convertersToIds.get(param);
        if (id == null) {
            id = converters.getMaxConverterIdAndIncrement();
            DidConverter converter = new DidConverter(id, param);
            converters.add(converter);
            convertersToIds.put(converter.getConverter(), id);
            idsToConverters.put(id, converter.getConverter());
        }
        return id;
    }

    /**
     * Returns null for an unknown id. Enumerated parameters get the DidStateDescriptionDecoder so
     * their description ids can be turned back into text.
     */
    public DidParameter getConverter(Short id) {
        DidParameter param = idsToConverters.get(id);
        if(param instanceof EnumeratedDidParameter) {
            ((EnumeratedDidParameter)param).setDecoder(DidStateDescriptionDecoder.getInstance());
        }
        return param;
    }

    /**
     * Attaches the same decoder to an enumerated parameter obtained elsewhere and returns that
     * same object.
     */
    public DidParameter getConverter(DidParameter param){
        if(param instanceof EnumeratedDidParameter) {
            ((EnumeratedDidParameter)param).setDecoder(DidStateDescriptionDecoder.getInstance());
        }
        return param;
    }

    public DidConverters getDidConverters() {
        return converters;
    }

    @Override
    protected Object getData() {
        return converters;
    }
}
