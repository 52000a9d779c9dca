// Stand-in for the platform's topology read error DataNotReadException.
package com.melbevan.service.vehicle.topology.exceptions;

public class DataNotReadException extends TopologyDataException {
}
