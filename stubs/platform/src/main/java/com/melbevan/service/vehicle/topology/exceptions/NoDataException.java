// Stand-in for the platform's topology read error NoDataException.
package com.melbevan.service.vehicle.topology.exceptions;

public class NoDataException extends TopologyDataException {
}
