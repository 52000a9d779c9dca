// One simulated ECU: answers UDS and OBD requests from its module data and its state.
package stubs.vehicle;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Answers UDS and OBD requests from its own copy of the module's DIDs and DTCs, along with its
 * session and security state, and returns each reply with its delay, including any
 * response-pending answers the module lists.
 */
final class Ecu {
    /** Time between two 7F xx 78 answers, and from the last one to the final answer. */
    private static final long PENDING_STEP_MS = 150;
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final int NO_REPLY = -1;

    /** An answer and how long after the request it is sent. */
    record Reply(long delayMs, byte[] payload) {
    }

    final ModuleData module;
    final int address;
    private final boolean gds;
    private final byte[] vin;
    private final Map<String, String> dids;
    private final List<ModuleData.Dtc> dtcs;
    private int diagnosticMode;
    private int seedLevel = -1;
    private boolean unlocked;

    Ecu(ModuleData module, String vehicleVin) {
        this.module = module;
        this.address = module.addressValue();
        this.gds = "GDS".equals(module.specificationCategory);
        this.dids = new LinkedHashMap<>(module.dids);
        this.dtcs = new ArrayList<>(module.dtcs);
        String ownVin = module.dids.get("F190");
        this.vin = ownVin != null ? bytes(ownVin) : vehicleVin == null ? null : vehicleVin.getBytes(StandardCharsets.US_ASCII);
        this.diagnosticMode = dids.containsKey("D100") ? bytes(dids.get("D100"))[0] : 1;
    }

    /** The answers to a request (UDS/OBD bytes without id); functional requests get no answer for NRC 11, 12, 31, 7E, 7F (GDS modules: for none). */
    synchronized List<Reply> handle(byte[] request, boolean functional) {
        List<Reply> replies = new ArrayList<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int nrc;
        try {
            nrc = answer(request, out);
        } catch (ArrayIndexOutOfBoundsException e) {
            nrc = 0x13;
        }
        int sid = request[0] & 0xFF;
        if (nrc > 0 && functional && (gds || nrc == 0x11 || nrc == 0x12 || nrc == 0x31 || nrc == 0x7E || nrc == 0x7F)) {
            return replies;
        }
        int pending = 0;
        String requestHex = HEX.formatHex(request);
        for (Map.Entry<String, Integer> entry : module.pending.entrySet()) {
            if (requestHex.startsWith(entry.getKey().toUpperCase())) {
                pending = entry.getValue();
            }
        }
        for (int i = 0; i < pending; i++) {
            replies.add(new Reply(i * PENDING_STEP_MS, new byte[]{0x7F, (byte) sid, 0x78}));
        }
        long delay = pending * PENDING_STEP_MS;
        if (nrc > 0) {
            replies.add(new Reply(delay, new byte[]{0x7F, (byte) sid, (byte) nrc}));
        } else if (nrc == 0) {
            replies.add(new Reply(delay, out.toByteArray()));
        }
        return replies;
    }

    /** Writes the positive answer and returns 0, or returns an NRC, or NO_REPLY. */
    private int answer(byte[] q, ByteArrayOutputStream out) {
        int sid = q[0] & 0xFF;
        boolean obd = address >= 0x7E0 && address <= 0x7E7;
        if (sid < 0x10 && !obd) {
            return 0x11;
        }
        out.write(sid + 0x40);
        switch (sid) {
            case 0x10: {
                int sub = q[1] & 0x7F;
                if (sub < 1 || sub > 3) {
                    return 0x12;
                }
                diagnosticMode = sub;
                unlocked = false;
                return suppressed(q[1], out, sub, 0x00, 0x32, 0x01, 0xF4);
            }
            case 0x11: {
                int sub = q[1] & 0x7F;
                if (sub < 1 || sub > 5) {
                    return 0x12;
                }
                diagnosticMode = 1;
                unlocked = false;
                // For reset sub-function 04, the positive answer carries only the echoed
                // sub-function, whereas UDS adds a power-down time byte to that answer.
                return suppressed(q[1], out, sub);
            }
            case 0x14:
                if (q.length != (gds ? 3 : 4)) {
                    return 0x13;
                }
                // Every stored DTC is cleared whatever DTC group the request names, whereas UDS
                // clears only the named group; the request length is the only thing checked.
                dtcs.clear();
                return 0;
            case 0x18: {
                if (!gds) {
                    return 0x11;
                }
                out.write(dtcs.size());
                for (ModuleData.Dtc dtc : dtcs) {
                    out.writeBytes(Arrays.copyOf(bytes(dtc.code), 2));
                    out.writeBytes(bytes(dtc.status));
                }
                return 0;
            }
            case 0x19:
                return gds ? 0x11 : readDtcInformation(q, out);
            case 0x22: {
                if (q.length < 3 || q.length % 2 == 0) {
                    return 0x13;
                }
                boolean any = false;
                for (int i = 1; i < q.length; i += 2) {
                    String did = HEX.formatHex(q, i, i + 2);
                    String value = "D100".equals(did) && dids.containsKey(did) ? HEX.toHexDigits((byte) diagnosticMode) : dids.get(did);
                    if (value != null) {
                        out.writeBytes(Arrays.copyOfRange(q, i, i + 2));
                        out.writeBytes(bytes(value));
                        any = true;
                    }
                }
                return any ? 0 : 0x31;
            }
            case 0x23: {
                int sizeLength = (q[1] >> 4) & 0xF;
                int addressLength = q[1] & 0xF;
                long start = number(q, 2, addressLength);
                int size = (int) number(q, 2 + addressLength, sizeLength);
                for (Map.Entry<String, String> block : module.memory.entrySet()) {
                    long from = Long.parseLong(block.getKey(), 16);
                    byte[] data = bytes(block.getValue());
                    if (start >= from && start + size <= from + data.length) {
                        out.writeBytes(Arrays.copyOfRange(data, (int) (start - from), (int) (start - from + size)));
                        return 0;
                    }
                }
                return 0x31;
            }
            case 0x27: {
                int sub = q[1] & 0xFF;
                if (module.seed == null) {
                    return 0x11;
                }
                out.write(sub);
                if (sub % 2 == 1) {
                    byte[] seed = bytes(module.seed);
                    seedLevel = sub;
                    out.writeBytes(unlocked ? new byte[seed.length] : seed);
                    return 0;
                }
                if (seedLevel != sub - 1) {
                    return 0x24;
                }
                seedLevel = -1;
                // There is no attempt counter, so a wrong key after a seed gives 35 however often
                // it is tried and never the UDS exceeded-attempts code 36; one seed and key serve
                // every level.
                unlocked = Arrays.equals(Arrays.copyOfRange(q, 2, q.length), bytes(module.key));
                return unlocked ? 0 : 0x35;
            }
            case 0x2E: {
                String did = HEX.formatHex(q, 1, 3);
                if (!dids.containsKey(did)) {
                    return 0x31;
                }
                dids.put(did, HEX.formatHex(q, 3, q.length));
                out.writeBytes(Arrays.copyOfRange(q, 1, 3));
                return 0;
            }
            case 0x2F: {
                String did = HEX.formatHex(q, 1, 3);
                if (!dids.containsKey(did)) {
                    return 0x31;
                }
                int control = q[3] & 0xFF;
                if (control > 3) {
                    return 0x31;
                }
                byte[] value = bytes(dids.get(did));
                if (control == 3) {
                    value = Arrays.copyOfRange(q, 6 - Math.min(value.length, 2), 6);
                    dids.put(did, HEX.formatHex(value));
                }
                out.writeBytes(Arrays.copyOfRange(q, 1, 3));
                out.writeBytes(value);
                return 0;
            }
            case 0x31:
            case 0x32:
            case 0x33:
                return routineControl(q, out);
            case 0x3E:
                // Any sub-function is echoed back, whereas UDS accepts only 00 for TesterPresent
                // (80 with the suppress bit) and answers the others with 12.
                return suppressed(q[1], out, q[1] & 0x7F);
            case 0x85: {
                int sub = q[1] & 0x7F;
                return sub == 1 || sub == 2 ? suppressed(q[1], out, sub) : 0x12;
            }
            case 0x02:
                return freezeFrame(q, out);
            case 0x03:
                return obdDtcs(out, dtc -> (status(dtc) & 0x08) != 0);
            case 0x07:
                return obdDtcs(out, dtc -> (status(dtc) & 0x04) != 0);
            case 0x0A:
                return obdDtcs(out, dtc -> dtc.permanent);
            case 0x04:
                // Only the DTCs are cleared and the module's freeze frames stay, whereas OBD
                // service 04 clears the freeze frame data as well.
                dtcs.clear();
                return 0;
            case 0x09:
                if (q.length != 2 || q[1] != 0x02 || vin == null) {
                    return q.length != 2 ? 0x13 : 0x12;
                }
                out.writeBytes(new byte[]{0x02, 0x01});
                out.writeBytes(vin);
                return 0;
            default:
                return 0x11;
        }
    }

    private int readDtcInformation(byte[] q, ByteArrayOutputStream out) {
        int sub = q[1] & 0xFF;
        out.write(sub);
        switch (sub) {
            case 0x01: {
                long count = dtcs.stream().filter(d -> (status(d) & q[2]) != 0).count();
                out.writeBytes(new byte[]{(byte) 0xFF, bytes(module.dtcFormat)[0], (byte) (count >> 8), (byte) count});
                return 0;
            }
            case 0x02:
                out.write(0xFF);
                return records(out, d -> (status(d) & q[2]) != 0);
            case 0x04:
            case 0x06: {
                ModuleData.Dtc dtc = find(Arrays.copyOfRange(q, 2, 5));
                int record = q[5] & 0xFF;
                if (dtc == null) {
                    return 0x31;
                }
                out.writeBytes(bytes(dtc.code));
                out.writeBytes(bytes(dtc.status));
                boolean any = false;
                if (sub == 0x04) {
                    for (Map.Entry<String, Map<String, String>> snapshot : dtc.snapshots.entrySet()) {
                        if (record == 0xFF || Integer.parseInt(snapshot.getKey(), 16) == record) {
                            out.write(Integer.parseInt(snapshot.getKey(), 16));
                            out.write(snapshot.getValue().size());
                            snapshot.getValue().forEach((did, value) -> out.writeBytes(bytes(did + value)));
                            any = true;
                        }
                    }
                } else {
                    for (Map.Entry<String, String> data : dtc.extendedData.entrySet()) {
                        if (record == 0xFF || Integer.parseInt(data.getKey(), 16) == record) {
                            out.writeBytes(bytes(data.getKey() + data.getValue()));
                            any = true;
                        }
                    }
                }
                return any ? 0 : 0x31;
            }
            case 0x1A: {
                String record = HEX.toHexDigits(q[2]);
                out.writeBytes(new byte[]{(byte) 0xFF, q[2]});
                return records(out, d -> d.extendedData.containsKey(record));
            }
            case 0x55:
                out.writeBytes(new byte[]{q[2], (byte) 0xFF, bytes(module.dtcFormat)[0]});
                return records(out, d -> d.permanent);
            case 0x56:
                out.writeBytes(new byte[]{q[2], (byte) 0xFF, bytes(module.dtcFormat)[0], q[3]});
                return records(out, d -> d.readinessGroup != null && d.readinessGroup == (q[3] & 0xFF));
            default:
                return 0x12;
        }
    }

    private int routineControl(byte[] q, ByteArrayOutputStream out) {
        int sid = q[0] & 0xFF;
        if (gds) {
            // One-byte routine ids: 31 RID 00 starts, 32 RID 00 stops, 33 RID asks for the results.
            ModuleData.Routine routine = module.routines.get(HEX.toHexDigits(q[1]));
            if (routine == null) {
                return 0x31;
            }
            out.write(q[1]);
            out.writeBytes(bytes(sid == 0x33 ? routine.results : sid == 0x31 ? routine.start : ""));
            return 0;
        }
        if (sid != 0x31) {
            return 0x11;
        }
        int sub = q[1] & 0xFF;
        ModuleData.Routine routine = module.routines.get(HEX.formatHex(q, 2, 4));
        if (routine == null) {
            return 0x31;
        }
        if (sub < 1 || sub > 3) {
            return 0x12;
        }
        out.writeBytes(Arrays.copyOfRange(q, 1, 4));
        out.writeBytes(bytes(sub == 1 ? routine.start : sub == 3 ? routine.results : ""));
        return 0;
    }

    private int freezeFrame(byte[] q, ByteArrayOutputStream out) {
        int pid = q[1] & 0xFF;
        int frame = q[2] & 0xFF;
        ModuleData.FreezeFrame ff = frame < module.freezeFrames.size() ? module.freezeFrames.get(frame) : null;
        out.writeBytes(new byte[]{q[1], q[2]});
        if (pid == 0x02) {
            out.writeBytes(ff == null ? new byte[2] : bytes(ff.dtc));
            return 0;
        }
        if (ff == null) {
            return 0x31;
        }
        if (pid % 0x20 == 0) {
            long bits = 0;
            for (String supported : ff.pids.keySet()) {
                int p = Integer.parseInt(supported, 16);
                if (p > pid && p <= pid + 0x20) {
                    bits |= 1L << (pid + 0x20 - p);
                } else if (p > pid + 0x20) {
                    bits |= 1;
                }
            }
            out.writeBytes(new byte[]{(byte) (bits >> 24), (byte) (bits >> 16), (byte) (bits >> 8), (byte) bits});
            return 0;
        }
        String value = ff.pids.get(HEX.toHexDigits(q[1]));
        if (value == null) {
            return 0x31;
        }
        out.writeBytes(bytes(value));
        return 0;
    }

    private int obdDtcs(ByteArrayOutputStream out, Predicate<ModuleData.Dtc> which) {
        List<ModuleData.Dtc> selected = dtcs.stream().filter(which).toList();
        out.write(selected.size());
        selected.forEach(dtc -> out.writeBytes(Arrays.copyOf(bytes(dtc.code), 2)));
        return 0;
    }

    private int records(ByteArrayOutputStream out, Predicate<ModuleData.Dtc> which) {
        dtcs.stream().filter(which).forEach(dtc -> out.writeBytes(bytes(dtc.code + dtc.status)));
        return 0;
    }

    private ModuleData.Dtc find(byte[] code) {
        return dtcs.stream().filter(d -> Arrays.equals(bytes(d.code), code)).findFirst().orElse(null);
    }

    /** The answer bytes, or no answer when the sub-function asks for none (bit 7). */
    private static int suppressed(byte subFunction, ByteArrayOutputStream out, int... answer) {
        if ((subFunction & 0x80) != 0) {
            return NO_REPLY;
        }
        for (int b : answer) {
            out.write(b);
        }
        return 0;
    }

    private static int status(ModuleData.Dtc dtc) {
        return bytes(dtc.status)[0] & 0xFF;
    }

    private static long number(byte[] q, int from, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | (q[from + i] & 0xFF);
        }
        return value;
    }

    private static byte[] bytes(String hex) {
        return hex == null ? new byte[0] : HEX.parseHex(hex.replace(" ", ""));
    }
}
