/*
 * Pairs each supported diagnostic request with its request bytes and the leading bytes of its
 * positive response, and identifies which request a vehicle response answers. The lookup assumes
 * the VehicleMessage layout, with the service byte at index 4.
 */
package com.melbevan.dsp.domain.vehicle.comms.uds;

import java.util.Arrays;

public enum UdsServiceRequest {
    readMode2(new byte[]{0x02}, new byte[]{0x42}),
    readMode4(new byte[]{0x04}, new byte[]{0x44}),
    readPermanentDTCGgds(new byte[]{0x0A}, new byte[]{0x4A}),
    readUdsPermanentDTC(new byte[]{0x19, 0x55, 0x33}, new byte[]{0x59, 0x55}),
    readExtendedDTCIdentifier(new byte[]{0x19, 0x1A}, new byte[]{0x59, 0x1A}),
    hardReset(new byte[]{0x11, 0x01}, new byte[]{0x51, 0x01}),
    keyOffOnReset(new byte[]{0x11, 0x02}, new byte[]{0x51, 0x02}),
    softReset(new byte[]{0x11, 0x03}, new byte[]{0x51, 0x03}),
    enablerapidPowerShutDown(new byte[]{0x11, 0x04}, new byte[]{0x51, 0x04}),
    disableRapidPowerShutDown(new byte[]{0x11, 0x05}, new byte[]{0x51, 0x05}),
    clearDiagnosticTroubleCodesGgds(new byte[]{0x14, (byte)0xFF, (byte)0xFF, (byte)0xFF}, new byte[]{0x54}),
    clearDiagnosticTroubleCodesGds( new byte[]{ (byte)0x14, (byte)0xFF, (byte)0x0 }, new byte[]{ (byte)0x54 } ),
    readDiagnosticTroubleCodesGds( new byte[]{ (byte)0x18, (byte)0x0, (byte)0xFF, (byte)0x0 }, new byte[]{ (byte)0x58 } ),
    readDtcFormatIdentifier(new byte[]{0x19, 0x01, (byte)0x8F}, new byte[]{0x59, 0x01}),
    readDiagnosticTroubleCodesGgds(new byte[]{0x19, 0x02, (byte)0x8F}, new byte[]{0x59, 0x02}),
    readHistoricalDTCGgds(new byte[]{0x19, 0x02, 0x20}, new byte[]{0x59, 0x02}),
    readSnapShotDTCs(new byte[]{0x19, 0x04}, new byte[]{0x59,0x04}),
    readDataByIdentifier(new byte[]{0x22}, new byte[]{0x62}),
    readDataByIdentifierSubNode(new byte[]{0x31, 0x01}, new byte[]{0x71}),
    readOnDemandDTCGds(new byte[]{(byte)0x33}, new byte[]{(byte)0x73}),
    readEXTDTC(new byte[]{0x19, 0x06}, new byte[]{0x59, 0x06}),
    securityAccess(new byte[]{0x27}, new byte[]{0x67}),
    readDataByAddress(new byte[]{0x23}, new byte[]{0x63}),
    ioControl(new byte[]{0x2F}, new byte[]{0x6F});

    /**
     * Held privately and handed out only as clones, so callers cannot change the shared constant
     * arrays.
     */
    private byte[] serviceMessage;
    private byte[] positiveResponseValue;

    private UdsServiceRequest(byte[] serviceMessage, byte[] positiveResponseValue) {
        this.serviceMessage = serviceMessage;
        this.positiveResponseValue = positiveResponseValue;
    }

    public byte[] getServiceMessage() {
        return serviceMessage.clone();
    }

    public byte[] getPositiveResponseValue() {
        return positiveResponseValue.clone();
    }
    
    /**
     * Returns null for frames of four bytes or fewer and when nothing matches; otherwise the first
     * constant in declaration order that matches wins.
     */
    public static UdsServiceRequest getServiceRequestByPositiveVehicleResponse(byte[] vehicleResponse) {
        if(vehicleResponse.length > 4) {
            for(UdsServiceRequest serviceRequest : values()) {
                if(vehicleResponse[4] != 0x7F) {
                    if(vehicleResponse.length >= (serviceRequest.getPositiveResponseValue().length + 4)) {
                        // Compares as many bytes from index 4 as the positive value has. 00 00 07
                        // E8 62 F1 90 matches readDataByIdentifier on 0x62, and 59 02 matches
                        // readDiagnosticTroubleCodesGgds before readHistoricalDTCGgds, which
                        // shares that value.
                        byte[] responseInfo = Arrays.copyOfRange(vehicleResponse, 4, serviceRequest.getPositiveResponseValue().length + 4);
                        if(Arrays.equals(responseInfo, serviceRequest.getPositiveResponseValue())) {
                            return serviceRequest;
                        }
                    }
                } else {   //Negative response
                    // For a negative response, byte 5 holds the rejected service ID and is checked
                    // only against the first request byte, so 7F 19 returns readUdsPermanentDTC,
                    // the first 0x19 entry.
                    if(vehicleResponse[5] == serviceRequest.getServiceMessage()[0]) {
                         return serviceRequest;
                    }
                }	
            }
        }

        return null;
    }
}
