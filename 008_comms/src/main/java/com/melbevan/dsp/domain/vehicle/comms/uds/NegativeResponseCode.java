/*
 * Maps negative response code bytes to named constants. Three extra codes are tagged with an OTA
 * response category, and two sentinels are added: success for a message that is not negative, and
 * unknown as the lookup fallback. getNegativeResponseByCode reduces its input to the low byte and
 * returns the first constant with that code.
 */
package com.melbevan.dsp.domain.vehicle.comms.uds;

import com.melbevan.otx.log.utils.Formatters;
import com.melbevan.service.vehicle.topology.node.ResponseCategory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum NegativeResponseCode {
        generalReject(0x10),
        serviceNotSupported(0x11),
        subFunctionNotSupported(0x12),
        incorrectMessageLengthOrInvalidFormat(0x13),
        responseTooLong(0x14),
        busyRepeatRequest(0x21),
        conditionsNotCorrect(0x22),
        requestSequenceError(0x24),
        noResponseFromSubnetComponent(0x25),
        failurePreventsExecutionOfRequestedAction(0x26),
        requestOutOfRange(0x31),
        securityAccessDenied(0x33),
        invalidKey(0x35),
        exceedNumberOfAttempts(0x36),
        requiredTimeDelayNotExpired(0x37),
        uploadDownloadNotAccepted(0x70),
        transferDataSuspended(0x71),
        generalProgrammingFailure(0x72),
        wrongBlockSequenceCounter(0x73),
        requestCorrectlyReceivedResponsePending(0x78),
        subFunctionNotSupportedInActiveSession(0x7E),
        serviceNotSupportedInActiveSession(0x7F),
        rpmTooHigh(0x81),
        rpmTooLow(0x82),
        engineIsRunning(0x83),
        engineIsNotRunning(0x84),
        engineRunTimeTooLow(0x85),
        temperatureTooHigh(0x86),
        temperatureTooLow(0x87),
        vehicleSpeedTooHigh(0x88),
        vehicleSpeedTooLow(0x89),
        throttlePedalTooHigh(0x8A),
        throttlePedalTooLow(0x8B),
        transmissionRangeNotInNeutral(0x8C),
        transmissionRangeNotInGear(0x8D),
        brakeSwitchNotClosed(0x8F),
        shifterLeverNotInPark(0x90),
        torqueConverterClutchLocked(0x91),
        voltageTooHigh(0x92),
        voltageTooLow(0x93),
        /**
         * Not a response code byte; VehicleMessage returns it when the frame is not a negative
         * response, though a lookup of 0x00 also lands here.
         */
        success(0x00),
        otainprogress(0xF0,ResponseCategory.OTA),
        gatewayNWprotectionActive(0xF1,ResponseCategory.OTA),
        AnotherModperformDiag(0xF2,ResponseCategory.OTA),
        unknown(0xFF);
    
    private int code;
    /**
     * Stays null for every constant built with the one-argument constructor; only the three OTA
     * entries set it.
     */
    private ResponseCategory category;
    private static final Logger LOG = LoggerFactory.getLogger(NegativeResponseCode.class);

    private NegativeResponseCode(int code) {    
        this.code = code;
    }
  
    private NegativeResponseCode(int code, ResponseCategory category) {    
        this.code = code;
        this.category= category;
    }

    public int getCode(){
        return code;
    }
    
    public ResponseCategory getCategory() {
        return category;
    }
    
    public static NegativeResponseCode getNegativeResponseByCode(int code) {
    	int negResCode;
        // A byte passed from a frame arrives sign-extended, for example (byte)0x93 as -109;
        // masking gives 0x93, formatted "93" and parsed back to 147, which matches voltageTooLow.
        String st = String.format("%02X", code & 0xFF);
        negResCode = Integer.parseInt(st, 16); //reduced to the unsigned low byte
        for (NegativeResponseCode InputNegRes : values()) {
            if (InputNegRes.code == negResCode) {
                return InputNegRes;
            }
        }
        // Logs the unmasked input; an input whose low byte is 0xFF matches unknown itself and
        // returns without this warning.
        LOG.warn("No NRC found for: {}", Formatters.hex4uc(code));
        return unknown;
    }
}
