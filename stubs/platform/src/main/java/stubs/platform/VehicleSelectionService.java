// Stand-in for the platform's vehicle selection service: keeps the selected VIN and serves the vehicle data built from the vehicle file.
package stubs.platform;

import com.melbevan.etis.vehicle.beans.PhysicalVehicle;
import com.melbevan.etis.vehicle.beans.Vehicle;
import com.melbevan.etis.vehicle.beans.Vin;
import com.melbevan.etis.vehicle.manufacturer.VehicleManufacturer;
import com.melbevan.etis.vehicle.manufacturer.VehicleProgram;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.SignalType;
import com.melbevan.otx.api.complextool.exceptions.ComplexToolException;
import com.melbevan.otx.services.vehicle.VehicleData;
import com.melbevan.otx.services.vehicle.exception.VehicleServiceException;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.service.vehicle.topology.VehicleTopologyImpl;
import com.melbevan.service.vehicle.topology.did.DidImpl;
import com.melbevan.service.vehicle.topology.did.DidResponseImpl;
import com.melbevan.service.vehicle.topology.did.DidType;
import com.melbevan.service.vehicle.topology.node.GatewayType;
import com.melbevan.service.vehicle.topology.node.NetworkType;
import com.melbevan.service.vehicle.topology.node.NodeImpl;
import com.melbevan.service.vehicle.topology.node.NodeResponse;
import com.melbevan.service.vehicle.topology.node.NodeResponseImpl;
import com.melbevan.service.vehicle.topology.node.SpecificationCategory;
import com.melbevan.service.vehicle.utils.VehicleTopologyUtilities;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.vehicle.ModuleData;
import stubs.vehicle.VehicleFile;

/**
 * The vehicle file's vehicle is the only one known. Its data is served from the start; SelectVehicle makes its VIN the
 * selected one and refuses any other VIN.
 */
public class VehicleSelectionService {

    private final VehicleFile file;
    private final MasterDidListService masterDidList;
    private VehicleData data;
    private String selectedVin;
    private boolean submitted;

    public VehicleSelectionService(VehicleFile file, MasterDidListService masterDidList) {
        this.file = file;
        this.masterDidList = masterDidList;
    }

    /** The same object each call until ClearVehicleData. */
    public synchronized VehicleData getVehicleData() {
        if (data == null) {
            data = build();
        }
        return data;
    }

    /** Null before a vehicle is selected. */
    public synchronized String getSelectedVin() {
        return selectedVin;
    }

    public synchronized void select(String vin) {
        if (vin == null || !vin.equalsIgnoreCase(file.vin)) {
            throw new VehicleServiceException("Unknown vehicle " + vin + "; known: " + file.vin);
        }
        selectedVin = file.vin;
    }

    public synchronized void clear() {
        selectedVin = null;
        data = null;
        submitted = false;
    }

    /** The vehicle file's VIN when read, else the first VIN read. */
    public String chooseVin(Collection<String> vins) {
        for (String vin : vins) {
            if (vin.equalsIgnoreCase(file.vin)) {
                return vin;
            }
        }
        return vins.isEmpty() ? null : vins.iterator().next();
    }

    public synchronized void submitted(Vehicle vehicle) {
        submitted = true;
    }

    public synchronized boolean isSubmitted() {
        return submitted;
    }

    /** The vehicle's modules, with the parameters the vehicle file gives them. */
    public List<Module> getModules() {
        List<Module> modules = new ArrayList<>();
        for (ModuleData m : file.modules) {
            modules.add(new Module(m.addressValue(), m.name, m.parameters));
        }
        return modules;
    }

    private VehicleData build() {
        Set<NodeResponse> cdl = new LinkedHashSet<>();
        for (ModuleData m : file.modules) {
            NodeImpl node = new NodeImpl(m.name, m.addressValue(), Set.of(NetworkType.valueOf(m.network)),
                    SpecificationCategory.valueOf(m.specificationCategory), GatewayType.NONE, 0);
            NodeResponseImpl response = new NodeResponseImpl(node);
            response.setPositiveResponses(true);
            for (Map.Entry<String, String> did : m.dids.entrySet()) {
                String id = did.getKey().toUpperCase();
                boolean ascii = isAscii(id);
                DidImpl definition = new DidImpl(id, didType(id), ascii ? "ASCII" : "HEX");
                String value = ascii ? ascii(did.getValue()) : did.getValue().toUpperCase();
                response.addDidResponse(new DidResponseImpl(definition,
                        VehicleTopologyUtilities.message(definition, value), null));
            }
            cdl.add(response);
        }
        Vin vin = new Vin(file.vin);
        VehicleManufacturer manufacturer = file.manufacturer != null
                ? VehicleManufacturer.valueOf(file.manufacturer) : VehicleManufacturer.fromVin(vin, true);
        VehicleProgram program = file.program != null ? VehicleProgram.valueOf(file.program) : null;
        return new VehicleData(manufacturer, program, new PhysicalVehicle(vin, new VehicleTopologyImpl(cdl)), file.doip, file.meb);
    }

    /** Serial number F18C, configuration DE00-DEFF, else other. */
    private static DidType didType(String id) {
        if (id.equals("F18C")) {
            return DidType.SERIAL_NUMBER;
        }
        return id.startsWith("DE") ? DidType.CONFIGURATION : DidType.OTHER;
    }

    /** Whether the master DID list gives the DID an ascii signal. */
    private boolean isAscii(String id) {
        try {
            for (SignalType signal : masterDidList.list().signals("0x" + id, null)) {
                if ("ascii".equals(signal.getType())) {
                    return true;
                }
            }
        } catch (ComplexToolException | IllegalArgumentException e) {
            return false;
        }
        return false;
    }

    private static String ascii(String hex) {
        return new String(HexFormat.of().parseHex(hex), StandardCharsets.US_ASCII).replace("\0", "").trim();
    }
}
