/*
 * Singleton registry that gives tool parameters (Param) short ids and maps both ways between them.
 * It keeps the ToolParameters collection that getData exposes for saving.
 */
package com.melbevan.dsp.domain.vehicle.data.api.impl;

import com.melbevan.dsp.domain.vehicle.data.module.did.tool.Param;
import com.melbevan.dsp.domain.vehicle.data.module.did.tool.ToolParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.tool.ToolParameters;

import java.util.HashMap;
import java.util.Map;

public class ToolParamService extends DataService {
    private ToolParameters parameters;
    /**
     * Param is the HashMap key, so lookups depend on its equals and hashCode.
     */
    private final Map<Param, Short> paramsToIds = new HashMap<>();
    private final Map<Short, Param> idsToParams = new HashMap<>();
    private static final ToolParamService INSTANCE_TPS = new ToolParamService();

    public static ToolParamService getInstance() {
        return INSTANCE_TPS;
    }

    private ToolParamService() {
        parameters = new ToolParameters();
    }

    /**
     * An unseen Param takes the next id from ToolParameters and is recorded in the collection and
     * both maps; an equal Param later returns the same id. getParameter reverses this and yields
     * null for unknown ids.
     */
    public Short getIdForParam(Param param) {
        Short id = paramsToIds.get(param);
        if (id == null) {
            id = parameters.getMaxParameterIdAndIncrement();
            ToolParameter toolParam = new ToolParameter(id, param);
            parameters.add(toolParam);
            paramsToIds.put(param, id);
            idsToParams.put(id, param);
        }
        return id;
    }

    public Param getParameter(Short id) {
        return idsToParams.get(id);
    }

    public ToolParameters getToolParameters() {
        return parameters;
    }

    @Override
    protected Object getData() {
        return parameters;
    }
}
