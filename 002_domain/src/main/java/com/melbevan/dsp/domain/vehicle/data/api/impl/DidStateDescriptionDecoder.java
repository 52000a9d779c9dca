/*
 * Singleton decoder that turns enum description ids back into text by asking DidStateService,
 * which returns null for any id it never assigned.
 */
package com.melbevan.dsp.domain.vehicle.data.api.impl;

import com.melbevan.dsp.domain.vehicle.data.module.did.EnumeratedDidParameterDecoder;

public class DidStateDescriptionDecoder implements EnumeratedDidParameterDecoder {
    private static DidStateDescriptionDecoder instance = new DidStateDescriptionDecoder();

    private DidStateDescriptionDecoder() {
    }

    public static DidStateDescriptionDecoder getInstance() {
        return instance;
    }

    @Override
    public String decode(Short id) {
        return DidStateService.getInstance().getDescription(id);
    }
}
