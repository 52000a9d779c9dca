// Stand-in for the platform's error on resolving a tester access interface.
package com.melbevan.otx.services.vehicle.exception;

public class TAIResolutionException extends Exception {
}
