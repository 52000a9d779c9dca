package com.melbevan.dsp.domain.application.services;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.otx.log.utils.Formatters;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the DTCs read from the vehicle, grouped by module address and network.
 *
 *
 */
public class DSPTestResult {
    private static final Logger LOG = LoggerFactory.getLogger(DSPTestResult.class);

    /**
     * The flat list and dtcsGroup hold the same DTCs, so every add, remove and clear must touch
     * both.
     */
    private List<DiagnosticTroubleCode> diagnosticTroubleCodes = Collections.synchronizedList(new ArrayList<DiagnosticTroubleCode>());

    private ConcurrentHashMap<Map.Entry<Integer, VehicleNetwork>, HashSet<DiagnosticTroubleCode>> dtcsGroup = new ConcurrentHashMap<Map.Entry<Integer, VehicleNetwork>, HashSet<DiagnosticTroubleCode>>();

    /**
     * Adds the DTCs.
     *
     * @param moduleAddr the module addr
     * @param dtc        the dtc
     */
    public void addDTCs(int moduleAddr, DiagnosticTroubleCode dtc) {
        diagnosticTroubleCodes.add(dtc);
        // Grouped by the moduleAddr argument, while removeDTCs filters the list by the DTC's own
        // address. The two views stay consistent only when these match.
        Map.Entry<Integer, VehicleNetwork> key = new AbstractMap.SimpleImmutableEntry<>(moduleAddr, dtc.getNetworkType());
        // The HashSet drops DTCs that are equal while the list keeps duplicates, so per-module
        // lookups and checkDTCCountMatched count distinct codes.
        dtcsGroup.compute(key, (k, v) -> {
            HashSet<DiagnosticTroubleCode> set = v != null ? v : new HashSet<>();
            set.add(dtc);
            return set;
        });
    }

    /**
     * Removes the DTCs.
     *
     * @param moduleAddr               the module addr
     * @param vehicleNetworkProtocol network the DTC is from
     */
    public void removeDTCs(int moduleAddr, VehicleNetwork vehicleNetworkProtocol) {
        List<DiagnosticTroubleCode> lstRemove = new ArrayList<>();
        // Matches are collected first and removed afterwards, so the list is not changed while it
        // is being iterated.
        synchronized (diagnosticTroubleCodes) {
            for (DiagnosticTroubleCode dtcObj : diagnosticTroubleCodes) {
                if (dtcObj.getModuleAddress() == moduleAddr && dtcObj.getNetworkType().equals(vehicleNetworkProtocol))
                    lstRemove.add(dtcObj);
            }
            diagnosticTroubleCodes.removeAll(lstRemove);
        }

        Map.Entry<Integer, VehicleNetwork> key = new AbstractMap.SimpleImmutableEntry<>(moduleAddr, vehicleNetworkProtocol);
        if (dtcsGroup.containsKey(key))
            dtcsGroup.remove(key);
    }

    /**
     * Gets the diagnostic trouble codes.
     *
     * @return the diagnostic trouble codes
     */
    public List<DiagnosticTroubleCode> getDiagnosticTroubleCodes() {
        LOG.debug("Selftest Service - getDiagnosticTroubleCodes() called!");
        // Sorts the stored list in place and returns it, not a copy.
        Collections.sort(diagnosticTroubleCodes);
        return diagnosticTroubleCodes;
    }

    /**
     * Gets the diagnostic trouble codes.
     *
     * @param moduleAddr the module addr
     * @param vehicleNetwork network of the module
     * @return the diagnostic trouble codes
     */
    public List<DiagnosticTroubleCode> getDiagnosticTroubleCodes(int moduleAddr, VehicleNetwork vehicleNetwork) {
        List<DiagnosticTroubleCode> lstDTc = new ArrayList<>();
        LOG.debug("Selftest Service - getDiagnosticTroubleCodes({}) called!", Formatters.hex4uc(moduleAddr));
        Map.Entry<Integer, VehicleNetwork> key = new AbstractMap.SimpleImmutableEntry<>(moduleAddr, vehicleNetwork);

        if (dtcsGroup.containsKey(key)) {
            LOG.debug("Module {} has DTCS", Formatters.hex4uc(moduleAddr));
            // Copied before sorting, so the stored set is untouched. A module with no entry gets
            // an empty list.
            lstDTc = new ArrayList<>(dtcsGroup.get(key));
            Collections.sort(lstDTc);
        }
        return lstDTc;
    }

    /***
     * Clears the DTCs stored
     */
    public void clear() {
        dtcsGroup.clear();
        diagnosticTroubleCodes.clear();
    }

    /***
     * Checks if we got expected DTC count from a module in one attempt
     * @param moduleAddr address of the module
     * @param protocol network for the module
     * @param inpDTCSize expected DTC count
     * @return true if matched false otherwise
     */
    public boolean checkDTCCountMatched(int moduleAddr, VehicleNetwork protocol, int inpDTCSize) {
        Map.Entry<Integer, VehicleNetwork> key = new AbstractMap.SimpleImmutableEntry<>(moduleAddr, protocol);
        HashSet<DiagnosticTroubleCode> dtcList = dtcsGroup.get(key);
        // A module with no entry returns false, even when inpDTCSize is 0.
        return dtcList != null && dtcList.size() == inpDTCSize;
    }
}
