// Stand-in for the platform's exception when the vehicle model cannot be submitted.
package com.melbevan.otx.services.vehicle.exception;

public class VehicleSubmitException extends RuntimeException {
}
