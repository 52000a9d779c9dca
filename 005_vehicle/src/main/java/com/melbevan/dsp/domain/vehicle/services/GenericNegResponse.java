/*
 * Mutable record of a negative response from one module: its address, routine data as a list of
 * integers and an error code, all set through setters with no checks.
 */
package com.melbevan.dsp.domain.vehicle.services;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

public class GenericNegResponse {
    private int moduleaddr;
    private List<Integer> routinedata;
    private int errcode;

    public int getModuleaddr() {
    	return moduleaddr;
    }
    
    public void setModuleaddr(int moduleAdd) {
    	this.moduleaddr = moduleAdd;
    }
    
    /**
     * Suppresses a FindBugs naming warning on this getter; the list is returned as stored, not
     * copied.
     */
    @SuppressFBWarnings("NM_CONFUSING")
    public List<Integer> getRoutinedata() {
    	return routinedata;
    }
    
    public void setRoutinedata(List<Integer> routineData) {
    	this.routinedata = routineData;
    }
    
    public int getErrcode() {
    	return errcode;
    }
    
    public void setErrcode(int errcode) {
    	this.errcode = errcode;
    }
}
