// Stand-in for the platform's exception when the device connection cannot be checked.
package com.melbevan.otx.services.deviceconnection.exception;

public class DeviceConnectionException extends Exception {
}
