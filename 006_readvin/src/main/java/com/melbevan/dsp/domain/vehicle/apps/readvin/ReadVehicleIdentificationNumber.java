/*
 * Reads a vehicle's VIN over the high-speed network through J2534VehicleComms and passes the
 * results to SubmitReadVinUtils. Each read connects, starts receive filters for the known module
 * addresses, then runs request rounds. Each round writes its requests, pauses, and reads the
 * replies. Each later round runs only while no VIN has been found. extractReadVins maps each VIN
 * to the modules that reported it, and records negative response codes in an instance field. The
 * final stage uses that field, plus a 0xD042 status read, to detect an OTA-related communication
 * loss. The connection is closed on both success and failure, and the result is cached in a static
 * field.
 */
package com.melbevan.dsp.domain.vehicle.apps.readvin;

import com.melbevan.dsp.domain.utilities.helpers.ServiceHelper;
import com.melbevan.dsp.domain.vehicle.apps.readvin.exceptions.DeviceNotConnectedException;
import com.melbevan.dsp.domain.vehicle.apps.readvin.exceptions.DeviceNotSupportedException;
import com.melbevan.dsp.domain.vehicle.apps.readvin.exceptions.InvalidDeviceIdException;
import com.melbevan.dsp.domain.vehicle.apps.readvin.exceptions.ReadVinException;
import com.melbevan.dsp.domain.vehicle.apps.readvin.utils.SubmitReadVinUtils;
import com.melbevan.dsp.domain.vehicle.comms.VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.NegativeResponseException;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.j2534impl.J2534VehicleComms;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.etis.runtime.vci.j2534.api.J2534Exception;
import com.melbevan.etis.runtime.vci.j2534.api.device.DeviceConnection;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.services.deviceconnection.ReadVinHelper;
import com.melbevan.otx.services.deviceconnection.VehicleConnection;
import com.melbevan.otx.services.deviceconnection.command.GetVehicleConnection;
import com.melbevan.otx.services.deviceconnection.exception.VehicleConnectionException;
import com.melbevan.otx.services.vehicle.command.GetCurrentVin;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.service.vehicle.topology.node.ResponseCategory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadVehicleIdentificationNumber implements ReadVinHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ReadVehicleIdentificationNumber.class);
    private final VehicleComms vehicleCommunication;
    private final CommandInvoker commandInvoker;
    /**
     * Shared by every instance. It is set only after a read completes without an exception, and
     * stays null until then.
     */
    private static String vin = null;
    /**
     * Keys are request addresses whose replies arrive at key + 8, e.g. 2016 (0x7E0) answers at
     * 2024. The physical fallback rounds skip 2007 (0x7D7).
     */
    private final Map<Integer, String> functionalModules = new HashMap<>();
    private final Map<Integer, String> physicalModules = new HashMap<>();
    /**
     * Holds the last non-success code seen by extractReadVins or parseReadPID. It is reset at the
     * start of each read, so a code from an earlier read cannot trigger the OTA abort.
     */
    private  NegativeResponseCode  negResponsecode;

    /**
     * Unlike the other two maps, replies for these addresses are matched at address + 0x6A, e.g.
     * 1808 answers at 1914.
     */
    private final Map<Integer, String> physicalModulesMEB = new HashMap<>();

    private void initializedata(){

        functionalModules.put(2007, "FUNC");
        functionalModules.put(2016, "PCM");
        functionalModules.put(2023, "SOBDMB");
        functionalModules.put(2018, "CCU");

        physicalModules.put(1830, "BCM");

        physicalModulesMEB.put(1808,"ICAS1");
        physicalModulesMEB.put(1806, "BCM");

    }
    /**
     * The maps are filled before the service lookups. These lookups rely on Activator constructing
     * this object only after both services exist.
     */
    public ReadVehicleIdentificationNumber() {
        initializedata();
        this.commandInvoker = ServiceHelper.getService(CommandInvoker.class);
        this.vehicleCommunication = ServiceHelper.getService(J2534VehicleComms.class);
    }

    @Override
    public String readVinFromVehicle(VehicleConnection vehicleConnection) {
        // The currently selected VIN becomes the value that the read result is compared against.
        String currentSelectedVin = commandInvoker.invoke(new GetCurrentVin());
        return readVinFromVehicle(vehicleConnection, currentSelectedVin);
    }

    /**
     * Each round ends in its own readMessages call, and each fallback's result replaces the
     * previous, empty one. Every VehicleCommsException, whether raised here or by the comms layer,
     * ends in a disconnect and a ReadVinException or one of its subclasses.
     */
    @Override
    public String readVinFromVehicle(VehicleConnection vehicleConnection, String vinToCompare) {
        LOG.info("Attempting to read VIN from vehicle");
        List<VehicleMessage> vehicleResponses;
        try {

            //Reset NegativeResponse
            negResponsecode = null;

            // Resets the state held in SubmitReadVinUtils before this read submits its own
            // results.
            SubmitReadVinUtils.resetReadVinSubmitted();
            connect(vehicleConnection);
            // Filters cover every key of all three maps. They are started before the first write,
            // so replies from any known address can be read.
            startMessageFilters();


            // Both first-round requests are written before a single read. That one readMessages
            // call therefore collects the mode 9 replies together with the F190 reply from 1830.
            requestMode9VinsFunctionaly();

            //request the physical data too
            requestVinsFromPhysicalModules();



            vehicleResponses = vehicleCommunication.readMessages(VehicleNetwork.HS, 100, 20);
            Map<String, List<Module>> vins = extractReadVins(vehicleResponses);

            // The fallbacks run in a fixed order: mode 9 to each functional module, then F190 to
            // the same modules, then F190 to the MEB modules.
            if (vins.size() == 0) {
                //check physically addresses too
                requestMode9VinsPhysically();
                vehicleResponses = vehicleCommunication.readMessages(VehicleNetwork.HS, 100, 20);
                vins = extractReadVins(vehicleResponses);
            }


            if (vins.size() == 0) {
                //check physically addresses too
                requestF190PhysicallyFromFunctionalModules();
                vehicleResponses = vehicleCommunication.readMessages(VehicleNetwork.HS, 100, 20);
                vins = extractReadVins(vehicleResponses);
            }

            if (vins.size() == 0) {
                //check physically addresses too
                requestF190PhysicallyFromMebModules();
                vehicleResponses = vehicleCommunication.readMessages(VehicleNetwork.HS, 100, 20);
                vins = extractReadVins(vehicleResponses);
            }

            // no VIN found: check whether communication was lost because of an OTA event
            if (vins.size() == 0) {
                // The filter on 1814 must be started before the 0xD042 request is written.
                // parseReadPID returns [module address hex, status hex] from the first qualifying
                // reply.
                startMessageFilterforOTA();
                checkCommsLossOfOTA();
                vehicleResponses = vehicleCommunication.readMessages(VehicleNetwork.HS, 100, 200);
                if ( !vehicleResponses.isEmpty() ){
                    String[] value;
                    value = parseReadPID(vehicleResponses);
                    if (value != null) {
                        // For example, a reply naming module 07E0 with status 05 throws. Status
                        // 00, 0D, 0E or 0F lets the read continue and return no VIN.
                        if (value[0].equals("07E0") &&
                                !value[1].equals("00") && !value[1].equals("0D") &&
                                !value[1].equals("0E") && !value[1].equals("0F")){
                            throw new VehicleCommsException("Communication loss from OTA event");
                        }
                    }
                }

                // an OTA-related negative response aborts the read
                if(negResponsecode != null && (negResponsecode.getCategory() == ResponseCategory.OTA) ) {
                    // The code checked here may come from any earlier round or from parseReadPID.
                    throw new NegativeResponseException("Error reading VIN - Received negative response related to OTA",negResponsecode);
                }
            }


            // Reached with an empty map when no stage found a VIN. submitReadVins decides the
            // outcome either way, and its return value is cached as the last read VIN.
            disconnect();

            String lastReadVin = SubmitReadVinUtils.submitReadVins(vins, vinToCompare, commandInvoker);
            setLastReadVin(lastReadVin);
            return lastReadVin;
        } catch (VehicleCommsException e) {
            // The device is released on failure too. disconnect only logs its own errors, so the
            // original exception is the one reported.
            disconnect();
            LOG.error("Error reading VIN from vehicle", e);
            // createVinNotReadException throws its specific subclasses itself, so this throw is
            // reached only for the generic ReadVinException.
            throw createVinNotReadException(e);
        }
    }

    /**
     * Adds 1814, which startMessageFilters does not cover, so the OTA status reply can be read.
     */
    private void startMessageFilterforOTA() throws VehicleCommsException {
        vehicleCommunication.startMessageFilter(VehicleNetwork.HS, 1814);
    }

    /**
     * Obtains the device connection through the command invoker. Only a failure to obtain the
     * connection is converted here; read errors come from the overloads.
     */
    @SuppressWarnings("unchecked")
    @Override
    public String readVinFromVehicle() throws ReadVinException {
        VehicleConnection vehicleConnection;
        try {
            vehicleConnection = (VehicleConnection) commandInvoker
                    .invoke(new GetVehicleConnection<>(DeviceConnection.class, false));
            return readVinFromVehicle(vehicleConnection);
        } catch (VehicleConnectionException e) {
            LOG.error("Unable to obtain vehicle connection", e);
            throw new ReadVinException("Unable to obtain vehicle connection", e);
        }
    }

    public static String getLastReadVin() {
        return vin;
    }

    public static void setLastReadVin(String lastReadVin) {
        vin = lastReadVin;
    }

    private void connect(VehicleConnection vehicleConnection) throws VehicleCommsException {
        vehicleCommunication.connect(vehicleConnection, VehicleNetwork.HS);
    }

    /**
     * Every request is a 4-byte big-endian address followed by service bytes. Here the result is
     * 00 00 07 DF 09 02: the OBD functional address with service 09, PID 02.
     */
    private void requestMode9VinsFunctionaly() throws VehicleCommsException {
        List<VehicleMessage> messages = new ArrayList<>();

        {
            ByteBuffer message = ByteBuffer.allocate(6);

            message.putInt(0, 0x7DF);
            message.putShort(4, (short) 0x902);
            messages.add(new VehicleMessage(VehicleNetwork.HS, message.array()));

        }



        vehicleCommunication.writeMessages(messages);

        // The 80 ms pause lets replies build up before the caller's readMessages call.
        tryAndWait(80);
    }



    private void requestMode9VinsPhysically() throws VehicleCommsException {
        List<VehicleMessage> messages = new ArrayList<>();

        // Skipping 0x7D7 (the 2007 FUNC entry) means only PCM, SOBDMB and CCU are asked
        // individually.
        for (int address : functionalModules.keySet().toArray(new Integer[physicalModules.size()])) {
            if (address == 0x7D7) {
                continue;
            }
            {
                ByteBuffer message = ByteBuffer.allocate(6);
                message.putInt(0, address);
                message.putShort(4, (short) 0x902);
                messages.add(new VehicleMessage(VehicleNetwork.HS, message.array()));
            }
       }

        vehicleCommunication.writeMessages(messages);

        tryAndWait(80);
    }

    /**
     * Same targets as requestMode9VinsPhysically, but each gets a 7-byte ReadDataByIdentifier
     * request, e.g. 00 00 07 E0 22 F1 90 for 2016.
     */
    private void requestF190PhysicallyFromFunctionalModules() throws VehicleCommsException {
        List<VehicleMessage> messages = new ArrayList<>();

        for (int address : functionalModules.keySet().toArray(new Integer[physicalModules.size()])) {
            if (address == 0x7D7) {
                continue;
            }
            {
                ByteBuffer message = ByteBuffer.allocate(7);
                message.putInt(0, address);
                message.put(4, (byte) 0x22);
                message.putShort(5, (short) 0xF190);
                messages.add(new VehicleMessage(VehicleNetwork.HS, message.array()));
            }
        }

        vehicleCommunication.writeMessages(messages);

        tryAndWait(80);
    }

    /**
     * Sends the same F190 request to 1808 and 1806. Their replies are matched at address + 0x6A,
     * not + 8.
     */
    private void requestF190PhysicallyFromMebModules() throws VehicleCommsException {
        List<VehicleMessage> messages = new ArrayList<>();

        for (int address : physicalModulesMEB.keySet().toArray(new Integer[physicalModulesMEB.size()])) {

            {
                ByteBuffer message = ByteBuffer.allocate(7);
                message.putInt(0, address);
                message.put(4, (byte) 0x22);
                message.putShort(5, (short) 0xF190);
                messages.add(new VehicleMessage(VehicleNetwork.HS, message.array()));
            }
        }

        vehicleCommunication.writeMessages(messages);

        tryAndWait(80);
    }

    /**
     * Only 1830 is asked here. Its reply at 1838 is read together with the functional mode 9
     * replies.
     */
    private void requestVinsFromPhysicalModules() throws VehicleCommsException {
        List<VehicleMessage> messages = new ArrayList<>();

        for (int address : physicalModules.keySet().toArray(new Integer[physicalModules.keySet().size()])) {

            //here is some F190 one
            {
                ByteBuffer message = ByteBuffer.allocate(7);
                message.putInt(0, address);
                message.put(4, (byte) 0x22);
                message.putShort(5, (short) 0xF190);
                messages.add(new VehicleMessage(VehicleNetwork.HS, message.array()));
            }

        }

        vehicleCommunication.writeMessages(messages);

        tryAndWait(80);
    }

    private void checkCommsLossOfOTA() throws VehicleCommsException {
        List<VehicleMessage> messages = new ArrayList<>();
        {
            ByteBuffer message = ByteBuffer.allocate(7);
            // Same layout as the F190 requests, but it targets 1814 with identifier 0xD042.
            message.putInt(0, 1814);
            message.put(4, (byte) 0x22);
            message.putShort(5,(short) 0xD042);
            messages.add(new VehicleMessage(VehicleNetwork.HS, message.array()));
        }

        vehicleCommunication.writeMessages(messages);

        tryAndWait(80);
    }

    /**
     * Only replies longer than 17 bytes that are not negative are parsed. Reply id minus 8 selects
     * a functional or physical module; failing that, id minus 0x6A selects an MEB module. For
     * functional modules byte 4 sets where the VIN starts: 0x49 starts at 6, 0x62 at 7, and any
     * other value is ignored.
     */
    private Map<String, List<Module>> extractReadVins(List<VehicleMessage> vehicleResponses) throws NegativeResponseException {
        Map<String, List<Module>> readVins = new HashMap<>();
        for (VehicleMessage msg : vehicleResponses) {
            if (msg.getData().length > 17 && !msg.isNegativeResponse()) {
                byte[] data = null;
                if (functionalModules.containsKey(msg.getMessageId() - 0x08)) {
                    if (msg.getData()[4] == 0x49) {
                        data = Arrays.copyOfRange(msg.getData(), 6, msg.getData().length);
                    } else if (msg.getData()[4] == 0x62) {
                        data = Arrays.copyOfRange(msg.getData(), 7, msg.getData().length);
                    }
                } else if (physicalModules.containsKey(msg.getMessageId() - 0x08)) {
                    data = Arrays.copyOfRange(msg.getData(), 7, msg.getData().length);

                }else if(physicalModulesMEB.containsKey(msg.getMessageId() - 0x6a)){
                    data = Arrays.copyOfRange(msg.getData(), 7, msg.getData().length);
                }

                if (data != null) {
                    String vin = convertBytesToAscii(data);
                    // After uppercasing and trimming, the VIN must be exactly 17 letters or
                    // digits. A VIN reported by several modules collects all of them in its list.
                    if (vin.length() == 17 && vin.matches("[A-Za-z0-9]+")) {
                        List<Module> modules = readVins.computeIfAbsent(vin, k -> new ArrayList<>());
                        int address = msg.getMessageId() - 0x08;
                        String name = functionalModules.get(address);
                        if ( name == null &&  physicalModules.containsKey(address)) {
                            name = physicalModules.get(address);
                        }else if(name == null) {
                            // Reached only for MEB replies, since data is set only when an id
                            // matched. The recorded address is therefore id - 0x6A.
                            address = msg.getMessageId() - 0x6a;
                            name = physicalModulesMEB.get(address);
                        }
                        modules.add(new Module(address, name));
                    }
                }
            }else if(msg.getData().length > 4 && !(msg.getNegativeResponseCode() == NegativeResponseCode.success )){
                negResponsecode = msg.getNegativeResponseCode();
            }
        }
        LOG.info("Number of read vins is " + readVins.size());
        return readVins;
    }


    /**
     * Errors are logged and swallowed, so disconnect can run on the failure path without replacing
     * the original exception.
     */
    private void disconnect() {
        try {
            vehicleCommunication.disconnect();
        } catch (VehicleCommsException e) {
            LOG.info("Error disconnecting from device");
        }
    }

    private void startMessageFilters() throws VehicleCommsException {
        for (int module : functionalModules.keySet().toArray(new Integer[functionalModules.size()])) {
            vehicleCommunication.startMessageFilter(VehicleNetwork.HS, module);
        }

        for (int module : physicalModules.keySet().toArray(new Integer[physicalModules.size()])) {
            vehicleCommunication.startMessageFilter(VehicleNetwork.HS, module);
        }

        for (int module : physicalModulesMEB.keySet().toArray(new Integer[physicalModulesMEB.size()])) {
            vehicleCommunication.startMessageFilter(VehicleNetwork.HS, module);
        }
    }



    /**
     * Each byte becomes one char. Trim then drops leading and trailing chars at or below space,
     * such as zero padding, before the 17-character check.
     */
    private String convertBytesToAscii(byte[] data) {
        StringBuilder output = new StringBuilder();
        for (byte datum : data) {
            output.append((char) datum);
        }
        return output.toString().toUpperCase(Locale.ENGLISH).trim();
    }

    /**
     * A fixed pause after each write so replies can build up before readMessages. An interrupt
     * ends the pause early, and the interrupt status is restored.
     */
    private void tryAndWait(long milli) {
        try {
            Thread.sleep(milli);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }


    /**
     * For three J2534 error codes it throws a specific subclass instead of returning. Any other
     * cause, including a non-J2534 one, yields a generic ReadVinException for the caller to throw.
     */
    private ReadVinException createVinNotReadException(VehicleCommsException e) {
        Throwable cause = e.getCause();
        if (cause instanceof J2534Exception) {
            J2534Exception cause1 = (J2534Exception) cause;
            switch (cause1.getEquivalentErrorCode()) {
                case ERR_DEVICE_NOT_CONNECTED:
                    throw new DeviceNotConnectedException("Device not connected", e);
                case ERR_INVALID_DEVICE_ID:
                    throw new InvalidDeviceIdException("Invalid device ID", e);
                case ERR_NOT_SUPPORTED:
                    throw new DeviceNotSupportedException("Device not supported", e);
                default:
                    //fall through
            }
        }
        return new ReadVinException("Error reading VIN", e);
    }


    /**
     * Replies with a non-success code update negResponsecode before the length check. Only replies
     * of at least 50 bytes whose bytes 5-6 read D042 are used. The first such reply supplies the
     * address (bytes 45-46) and status (byte 47), and later replies are not examined. Returns null
     * if none qualifies.
     */
    private String[] parseReadPID(List<VehicleMessage> messages) throws NegativeResponseException {
        String[] value = null;
        for (VehicleMessage message : messages) {
           if(message.getData().length > 4 && !(message.getNegativeResponseCode() == NegativeResponseCode.success )){
               negResponsecode = message.getNegativeResponseCode();
           }
            if (message.getData().length < 50 ) {
                continue;
            }
            byte[] codePID = Arrays.copyOfRange(message.getData(), 5, 7);
            String strPID = byteArrayToHexString(codePID);
            if (!strPID.equals("D042")) {
                continue;
            }
            byte[] codeBytes = Arrays.copyOfRange(message.getData(),45, 47);
            String modAddress = byteArrayToHexString(codeBytes);
            byte[] data = Arrays.copyOfRange(message.getData(),47, 48);
            value  = byteArrayToString(data, modAddress);
            break;
        }
        return value;
    }
    /**
     * Two uppercase hex digits per byte, negative bytes included, e.g. {0xD0, 0x42} becomes
     * "D042".
     */
    public static String byteArrayToHexString(byte[] byteArray) {
        StringBuilder dataStr = new StringBuilder();
        for (byte b : byteArray) {
            dataStr.append(String.format("%02X", b));
        }
        return dataStr.toString();
    }


    /**
     * Returns [modAddress, hex of the byte]. The array has room for at most one input byte, and
     * parseReadPID passes exactly one.
     */
    public static String[] byteArrayToString(byte[] byteArray, String modAddress) {
        String[] dataStr = new String[2];
        int i = 0;
        dataStr[i] = modAddress;
        for (byte b : byteArray) {
            i++;
            dataStr[i] = String.format("%02X", b);

        }
        return dataStr;
    }

}
