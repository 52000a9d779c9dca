package com.melbevan.dsp.domain.vehicle.comms;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.otx.services.deviceconnection.VehicleConnection;

import java.util.List;

/**
 * Every operation reports failures as VehicleCommsException. NegativeResponseException is a
 * subtype carrying the NRC, so catching the base type also catches negative responses.
 */
public interface VehicleComms {
    /**
     * Connect to the primary J2534 device with only the baudrate of the vehicle network
     *
     * @param net - vehicle network whose baudrate is used
     * @throws VehicleCommsException
     */
    void connect(VehicleNetwork net) throws VehicleCommsException;
    
    /**
     * Connects to the primary J2534 device with a predefined vehicle connection
     * @param connect - Vehicle connection information from the connectVehicle command
     * @param net - Default baudrate for the vehicle network.
     * @throws VehicleCommsException
     */
    void connect(VehicleConnection connect, VehicleNetwork net) throws VehicleCommsException;
    
    /**
     * Disconnects from the J2534 device and the network the device is connected to
     * @throws VehicleCommsException
     */
    void disconnect() throws VehicleCommsException;
    
    /**
     * Disconnect overload that names the vehicle network to drop.
     */
    void disconnect(VehicleNetwork network) throws VehicleCommsException;
    
    /**
     * Start a message filter of tx/rx
     * @param protocol
     * @param request
     * @throws VehicleCommsException
     */
    void startMessageFilter(VehicleNetwork protocol, int request) throws VehicleCommsException;
    
    /**
     * Start a message filter of tx/rx with an ignore mask
     * @param protocol
     * @param request
     * @param ignoreMask
     * @throws VehicleCommsException
     */
    void startMessageFilter(VehicleNetwork protocol, int request, int ignoreMask) throws VehicleCommsException;
    
    /**
     * Stop a message filter of tx/rx
     * @param protocol
     * @param request
     * @throws VehicleCommsException
     */
    void stopMessageFilter(VehicleNetwork protocol, int request) throws VehicleCommsException;
    
    /**
     * Each VehicleMessage carries its own network protocol alongside its raw bytes.
     */
    void writeMessages(List<VehicleMessage> messages) throws VehicleCommsException;
    
    /**
     * Same as writeMessages(List), with an added wait given in milliseconds.
     */
    void writeMessages(List<VehicleMessage> messages, int waitInMillis) throws VehicleCommsException;
    
    /**
     * Returned messages use the VehicleMessage layout: four ID bytes, then the service byte, which
     * is 0x7F for a negative response.
     */
    List<VehicleMessage> readMessages(VehicleNetwork protocol, int numMessages, int timeoutInMilli) throws VehicleCommsException;
    
    void dispose() throws VehicleCommsException;
    
    /**
     * Same parameters as readMessages, plus a retry count.
     */
    List<VehicleMessage> readMessagesWithRetry(VehicleNetwork protocol, int numMessages, int timeoutInMilli, int retries)
            throws VehicleCommsException;
    
    /**
     * Sets the VehicleManufacturer used by this instance.
     */
    void setVehicleManufacturer(VehicleManufacturer vehicleManufacturer);
    
    /**
     * Setter method to set the property is29bitNode.
     * @param is29bitNode This will be true for 29bit nodes/modules, false for 11bit nodes/modules.
     */
    public void setIs29bitNode(boolean is29bitNode);
    
    /**
     * Activates communication for the configured node type.
     * @throws VehicleCommsException
     */
    void activate() throws VehicleCommsException;
    
    /**
     * Deactivates communication for the configured node type.
     * @throws VehicleCommsException
     */
    void deactivate() throws VehicleCommsException;
}
