package com.melbevan.dsp.domain.selftest.service;

import com.melbevan.dsp.domain.vehicle.module.data.DiagnosticTroubleCode;
import com.melbevan.otx.log.utils.Formatters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulation class to store the test result from the tests.
 */
public class DSPTestResult {

    private static final Logger LOG = LoggerFactory.getLogger(DSPTestResult.class);

    /**
	 * Wrapper list with synchronized access for thread safety.
	 */
	private List<DiagnosticTroubleCode> diagnosticTroubleCodes;

	/**
	 * Holds the same DTC objects as the list, grouped by module address. Each set keeps one copy
	 * of equal DTCs, while the list keeps every add.
	 */
	private ConcurrentHashMap<Integer, HashSet<DiagnosticTroubleCode>> dtcsGroup;

	public DSPTestResult() {
		diagnosticTroubleCodes = Collections.synchronizedList(new ArrayList<>());
		dtcsGroup = new ConcurrentHashMap<Integer, HashSet<DiagnosticTroubleCode>>();
	}

	/**
	 * Add a DTC to the list of trouble codes and to the group of its module.
	 * 
	 * @param moduleAddr
	 * @param dtc
	 */
        public void addDTCs(int moduleAddr, DiagnosticTroubleCode dtc) {
		diagnosticTroubleCodes.add(dtc);
		
		// putIfAbsent keeps an existing set, so DTCs already stored for the module are not
		// replaced.
		dtcsGroup.putIfAbsent(moduleAddr, new HashSet<DiagnosticTroubleCode>());
	    HashSet<DiagnosticTroubleCode> moduleDtcs = dtcsGroup.get(moduleAddr);
	    synchronized (moduleDtcs) {
	        moduleDtcs.add(dtc);
	    }
	}

	/**
	 * Remove all previously stored DTCs of the given module.
	 * 
	 * @param moduleAddr
	 */
    public void removeDTCs(int moduleAddr) {
        // Matches are collected first and removed afterwards, so the list is not changed while it
        // is being iterated.
        List<DiagnosticTroubleCode> lstRemove = new ArrayList<>();
        synchronized (diagnosticTroubleCodes) {
            for (DiagnosticTroubleCode dtcObj : diagnosticTroubleCodes) {
                if (dtcObj.getModuleAddress() == moduleAddr) {
                    lstRemove.add(dtcObj);
                }
            }
        }
        diagnosticTroubleCodes.removeAll(lstRemove);
        if (dtcsGroup.containsKey(moduleAddr)) {
            dtcsGroup.remove(moduleAddr);
        }
        
    }
        
        
	/**
	 * Get DTCs as a list.
	 * 
	 * @return diagnosticTroubleCodes: gives the List of DiagnosticTroubleCode
	 */
	public List<DiagnosticTroubleCode> getDiagnosticTroubleCodes() {
		LOG.debug("Selftest Service - getDiagnosticTroubleCodes() called!");
		// The shared list is sorted in place and returned itself, not a copy. Callers see later
		// adds and removes.
		Collections.sort(diagnosticTroubleCodes);
		return diagnosticTroubleCodes;
	}

	
	/**
	 * Get DTCs of the given module as a list.
	 * 
	 * @param moduleAddr
	 * @return List<DiagnosticTroubleCode>
	 */
	public List<DiagnosticTroubleCode> getDiagnosticTroubleCodes(int moduleAddr) {
		// A module with no DTCs gets an empty list, never null.
		List<DiagnosticTroubleCode> lstDTc = new ArrayList<>();
		LOG.debug("Selftest Service - getDiagnosticTroubleCodes({}) called!", Formatters.hex4uc(moduleAddr));		
		if (dtcsGroup.containsKey(moduleAddr)) {
			LOG.debug("{} DTCS: {}", Formatters.hex4uc(moduleAddr), dtcsGroup.get(moduleAddr));
			lstDTc = new ArrayList<DiagnosticTroubleCode>(dtcsGroup.get(moduleAddr));
			Collections.sort(lstDTc);
		}

		return lstDTc;
	}

	/**
	 * Clear all DTCs from the list.
	 */
	public void clear() {
            dtcsGroup.clear();
            diagnosticTroubleCodes.clear();
	}
        
        public boolean checkDTCCountMatched(int moduleAddr, int inpDTCSize) {
            // Returns false when the module has no group, even if inpDTCSize is 0.
            if(dtcsGroup.get(moduleAddr) != null && (inpDTCSize == dtcsGroup.get(moduleAddr).size())) {
                return true;
            }
            return false;
        }
}
