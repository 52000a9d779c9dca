// Stand-in for the platform's data collector service exception.
package com.melbevan.otx.services.vehicle.exception;

public class DataCollectorServiceException extends RuntimeException {
}
