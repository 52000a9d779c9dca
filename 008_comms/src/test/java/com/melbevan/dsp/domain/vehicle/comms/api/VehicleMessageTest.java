/*
 * Checks how `VehicleMessage` reads a raw frame. The first four bytes carry the message id, so
 * `000007E8` gives `0x7E8`. The fifth byte is either `0x7F`, followed by the echoed service and
 * the negative response code, or a positive-response service id.
 */
package com.melbevan.dsp.domain.vehicle.comms.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.comms.uds.UdsServiceRequest;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class VehicleMessageTest {

    /**
     * The hex is parsed into raw bytes; the network only labels the frame.
     */
    private static VehicleMessage frame(String hex) {
        return new VehicleMessage(VehicleNetwork.HS, HexFormat.of().parseHex(hex));
    }

    @Test
    void negativeResponseCodesHaveTheirIso14229Values() {
        // In `7F3470` the echoed service is `0x34` and the code byte is `0x70`.
        assertEquals(NegativeResponseCode.uploadDownloadNotAccepted, frame("000007E87F3470").getNegativeResponseCode());
        assertEquals(NegativeResponseCode.serviceNotSupportedInActiveSession, frame("000007E87F2E7F").getNegativeResponseCode());
        assertEquals(NegativeResponseCode.transmissionRangeNotInGear, frame("000007E87F318D").getNegativeResponseCode());
    }

    @Test
    void negativeFrameWithoutCodeIsUnknownAndPositiveFrameIsSuccess() {
        // A `7F` frame cut off before the code byte gives unknown rather than an exception.
        assertEquals(NegativeResponseCode.unknown, frame("000007E87F22").getNegativeResponseCode());
        // Only the fifth byte decides: `0x62` means success even though a `0x7F` follows.
        assertEquals(NegativeResponseCode.success, frame("000007E8627F31").getNegativeResponseCode());
    }

    @Test
    void replyIsClassifiedByItsPositivePrefixOrEchoedService() {
        assertEquals(0x7E8, frame("000007E862F19031").getMessageId());
        assertEquals(UdsServiceRequest.readDataByIdentifier, frame("000007E862F19031").getServiceRequest());
        // `0x59` with sub-function `02` maps to the GGDS DTC read, while a bare `0x59` below maps
        // to nothing.
        assertEquals(UdsServiceRequest.readDiagnosticTroubleCodesGgds, frame("000007E85902FF").getServiceRequest());
        // For a negative frame the service is taken from the echoed byte, `0x23`.
        assertEquals(UdsServiceRequest.readDataByAddress, frame("000007E87F2331").getServiceRequest());
        assertNull(frame("000007E859").getServiceRequest());
        assertNull(frame("000007E850").getServiceRequest());
    }
}
