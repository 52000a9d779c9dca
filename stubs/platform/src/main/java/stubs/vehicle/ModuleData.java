// One module (ECU) of a vehicle file; all bytes are written as hex strings.
package stubs.vehicle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModuleData {
    /** Request id in hex (DoIP: the logical address). */
    public String address;
    /** Topology network name: HS1, HS2, HS3, MS1, MS_CAN or DOIP. */
    public String network;
    public String name;
    public String specificationCategory;
    /** DID (4 hex digits) -> value. D100 follows the diagnostic mode set by service 10. */
    public Map<String, String> dids = new LinkedHashMap<>();
    public List<Dtc> dtcs = new ArrayList<>();
    /** DTC format identifier answered to 19 01 (01 = ISO 14229-1, 04 = SAE J2012-DA format 04). */
    public String dtcFormat = "01";
    /** Routine id (4 hex digits; 2 for GDS modules) -> its answers. */
    public Map<String, Routine> routines = new LinkedHashMap<>();
    /** Security access: the seed sent and the key expected, for any level. */
    public String seed;
    public String key;
    /** Start address (8 hex digits) -> bytes stored from there. */
    public Map<String, String> memory = new LinkedHashMap<>();
    /** Request prefix (hex, e.g. "22F190" or "3101") -> number of 7F xx 78 answers sent before the final one. */
    public Map<String, Integer> pending = new LinkedHashMap<>();
    /** OBD freeze frames by frame number (list index). */
    public List<FreezeFrame> freezeFrames = new ArrayList<>();
    /** The module's parameters (id -> value), e.g. SELF_TEST_CMDTCs; the vehicle selection hands them to its Module. */
    public Map<String, String> parameters = new LinkedHashMap<>();

    public int addressValue() {
        return Integer.parseInt(address, 16);
    }

    public static class Dtc {
        /** D1 D2 failure type, 6 hex digits. */
        public String code;
        /** Status byte, 2 hex digits. */
        public String status;
        public boolean permanent;
        /** OBD readiness group (19 56), or null. */
        public Integer readinessGroup;
        /** Snapshot record number (2 hex digits) -> DID -> value. */
        public Map<String, Map<String, String>> snapshots = new LinkedHashMap<>();
        /** Extended data record number (2 hex digits) -> bytes. */
        public Map<String, String> extendedData = new LinkedHashMap<>();
    }

    public static class Routine {
        /** Bytes after 71 01 RID (routine info / status). */
        public String start = "";
        /** Bytes after 71 03 RID (status, then 3-byte DTCs). */
        public String results = "";
    }

    public static class FreezeFrame {
        /** The DTC that stored the frame, 4 hex digits. */
        public String dtc;
        /** OBD PID (2 hex digits) -> value. */
        public Map<String, String> pids = new LinkedHashMap<>();
    }
}
