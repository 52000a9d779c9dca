/*
 * Names the networks a connection can target, each carrying the default baud rate getBaudRate
 * returns, 500000 or 125000.
 */
package com.melbevan.dsp.domain.vehicle.comms.api;

public enum VehicleNetwork {
    HS(500000),
    HS2(500000),
    MS(125000),
    HS_CAN(500000),
    HS2_CAN( 500000 ),
    MS_CAN(125000),
    DOIP(500000);
    
    private int baudrate;

    private VehicleNetwork(int baudrate) {
        this.baudrate = baudrate;
    }

    public int getBaudRate() {
        return baudrate;
    }
}
