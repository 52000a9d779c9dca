package com.melbevan.dsp.domain.application.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melbevan.dsp.domain.vehicle.data.module.did.NumericDidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.variablelength.config.DidDefinition;
import com.melbevan.dsp.domain.vehicle.module.did.DataIdentifier;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;

import org.junit.jupiter.api.Test;

/** F4AD: the top bit of its first byte picks the variant, whose signals decode the answer. */
class VariableLengthDidTest {

    @Test
    void topBitPicksTheNumericShortOrTheEnumeratedLongVariant() {
        ServiceProcessorUtil util = new ServiceProcessorUtil();
        DidDefinition f4ad = util.performVariableLengthDids(0xF4AD);

        byte[] speed = {0x01, 0x2C};
        Subfield numeric = subfield(util, f4ad, speed);
        assertEquals("SPEED 30 km/h", numeric.getShortName() + " " + numeric.getDataFormatted() + " "
                + ((NumericDidParameter) numeric.getConverter()).getUnit());

        byte[] state = {(byte) 0x81, 0x00, 0x01};
        Subfield enumerated = subfield(util, f4ad, state);
        assertEquals("STATE STATE_ON", enumerated.getShortName() + " " + util.decode(enumerated.getData(), enumerated.getConverter()));
    }

    /** The DID of the answer's variant, built as a read of F4AD builds it, and its one signal. */
    private static Subfield subfield(ServiceProcessorUtil util, DidDefinition f4ad, byte[] answer) {
        DataIdentifier did = util.createDid(f4ad, util.getVariant(f4ad, answer), null, answer);
        did.setDataForVariableLengthDid(answer);
        return did.getSubfields().get(0);
    }
}
