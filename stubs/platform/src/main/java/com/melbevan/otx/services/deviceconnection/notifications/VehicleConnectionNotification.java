// Stand-in for the platform's notification of a change of the vehicle connection.
package com.melbevan.otx.services.deviceconnection.notifications;

public class VehicleConnectionNotification {

    public enum ConnectionState { DISCONNECTED }

    public enum VehicleEventCode { VCI_DISCONNECTED }

    private final ConnectionState connectionState;
    private final VehicleEventCode vehicleEventCode;

    public VehicleConnectionNotification(ConnectionState connectionState, VehicleEventCode vehicleEventCode) {
        this.connectionState = connectionState;
        this.vehicleEventCode = vehicleEventCode;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public VehicleEventCode getVehicleEventCode() {
        return vehicleEventCode;
    }
}
