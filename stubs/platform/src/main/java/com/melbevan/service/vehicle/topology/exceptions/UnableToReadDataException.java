// Stand-in for the platform's topology read error UnableToReadDataException.
package com.melbevan.service.vehicle.topology.exceptions;

public class UnableToReadDataException extends TopologyDataException {
}
