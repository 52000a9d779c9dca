/*
 * Wraps the raw bytes of one diagnostic trouble code together with its module address and a layout
 * flag. It derives hex text, an id, status and failure-type bytes, and a letter-prefixed code from
 * these. Equality uses the bytes, the address and the flag. Snapshot lists, one freeze-frame
 * record, a counter map and a network type are mutable extras attached by callers and play no part
 * in equality or ordering.
 */
package com.melbevan.dsp.domain.vehicle.module.data;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.dsp.domain.vehicle.module.BaseModule;
import com.melbevan.dsp.domain.vehicle.module.GdsModule;
import com.melbevan.etis.vehicle.beans.evis.DTCType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class DiagnosticTroubleCode implements Comparable<DiagnosticTroubleCode> {

	private BaseModule module;
	private int moduleAddr;
	private byte[] value;
	/**
	 * True unless the first constructor receives a GdsModule, or the caller passes false. It
	 * selects the byte offsets used in getStatusCode and getFailureType.
	 */
	private boolean bGGDSModule; // TRUE - UDS, FALSE - gDS

	private final List<DSPSnapShotData> dspSnapShotData = new ArrayList<DSPSnapShotData>();
	private DSPSnapShotData dspFreezeFrameData = null;
	/**
	 * A list kept separate from dspSnapShotData; the single record set by
	 * setFreezeFrameSnapShotData is stored in dspFreezeFrameData instead.
	 */
	private final List<DSPSnapShotData> dspFreezeFrameList = new ArrayList<DSPSnapShotData>();
	private DTCType dtctype=null;
	private  VehicleNetwork networkType = null;

	private Map<Integer,Integer> counterValueMap = new HashMap<Integer,Integer>();

	public DiagnosticTroubleCode(BaseModule module, byte[] value, DTCType dtctype) {
		this.dtctype= dtctype;
		this.module = module;

		this.bGGDSModule = true;

		// A null module keeps the flag true and leaves moduleAddr at 0.
		if (module != null && module instanceof GdsModule) {

			this.bGGDSModule = false;
		}

		// Cloned, so later changes to the caller's array do not alter the code; a null value
		// throws NullPointerException.
		this.value = value.clone();

		moduleAddr = 0;
		if (module != null) {
			this.moduleAddr = module.getAddress();
		}
	}

	/**
	 * The module-less constructors leave getModule null until setModule is called; only this one
	 * sets networkType.
	 */
	public DiagnosticTroubleCode(boolean bGGDSFlag, int moduleAddr, byte[] value, DTCType dtctype, VehicleNetwork networkType) {
	this.dtctype= dtctype;
	this.bGGDSModule = bGGDSFlag;
	this.module = null;
	this.value = value.clone();
	this.moduleAddr = moduleAddr;
	this.networkType = networkType;

}
	public DiagnosticTroubleCode(boolean bGGDSFlag, int moduleAddr, byte[] value, DTCType dtctype) {
	this.dtctype= dtctype;
	this.bGGDSModule = bGGDSFlag;
	this.module = null;
	this.value = value.clone();
	this.moduleAddr = moduleAddr;

	}


	public byte[] getValue() {
		return value.clone();
	}

	public String getStatusCode() {

		// With the flag true, bytes {12 34 08 2F} give "2f " (lowercase, with a trailing space);
		// with the flag false, byte 2 is used instead. A value too short for the offset returns
		// null.
		int pos = 2;
		if( bGGDSModule ) {
			pos = 3;
		}

		if( value.length > pos ) {
			return String.format("%02x ", value[pos] & 0xFF);
		}
		return null;
	}

	public String getFailureType() {

		// Only the true layout has a failure-type byte; otherwise the result is null.
		if( bGGDSModule && (value.length > 2) ) {
			return String.format("%02x ", value[2] & 0xFF);
		}
		return null;
	}


	public BaseModule getModule() {
		return module;
	}
	
	public int getModuleAddress(){

		return moduleAddr;
	}

	public void setModule(BaseModule module) {
		this.module = module;
	}

	public String getFormattedCode() {
		// Uses the first two bytes and needs at least two of them. For example, {12 34 ...} gives
		// 0x1234, and vrFormatDtc turns the top nibble 1 into "P1".
		int number = Integer.parseInt(getCodeAsString().replace(" ", "").substring(0, 4), 16);
		String num = String.format("%03x", number);
		// The prefix already carries the top nibble, so a four-digit hex string drops its first
		// digit: 0x1234 gives "P1"+"234" = "P1234", and 0x0123 pads to "123", giving "P0123". The
		// digits stay lowercase.
		String sOutValue = vrFormatDtc(number) + (num.length() > 3 ? num.substring(1) : num);
		return sOutValue;
	}

	public String getFormattedCodeVW(int dtcNumberMdx) {
		String num = String.format("%03x", dtcNumberMdx);
		String sOutValue=vrFormatDtc(dtcNumberMdx) + (num.length() > 3 ? num.substring(1) : num);
		return sOutValue;
	}

	private String  vrFormatDtc(int dtc)
	{
		// Values above 65535 return null.
		if (dtc>65535)
			return null;
		else
		{

		// The top nibble picks the letter and the digit after it: 0-3 give P, 4-7 give C, 8-11
		// give B and 12-15 give U, each with the nibble minus its group start. For example, 0x9ABC
		// gives nibble 9 and "B1".
		int nibble = ((dtc >> 3*4)& 0xF);
		switch(nibble)
		{
			case 0:case 1:case 2:case 3:
			return	 "P" + nibble;
			case 4:case 5:case 6:case 7:
				return "C" + (nibble -4);
			case 8:case 9:case 10:case 11:
				return "B" + (nibble - 8);
			case 12:case 13:case 14:case 15:
				return "U" + (nibble - 12);

		}
		return vrFormatHexNumber(dtc, 4);
	}
	}

	private String vrFormatHexNumber( int num, int digits1 ) {
		int digits=digits1;
		 StringBuilder str = new StringBuilder("");
	      if( digits == 0 ) {
	         for (int num1 = num; num1 != 0; digits++) {
	             num1 >>= 8;
	         }
	      }

	      for( int i = 0; i < digits; i++ ) {
	         int shift = 4*(digits-i-1);
	         int temp;
	         temp = (num & (0xF << shift)) >> shift;

	         if( temp < 10 ) {
	             str.append(0x30 + temp);
	         } else if( temp <= 0x10 ) {
	             str.append(0x41 + temp - 0x0A);
	         }
	      }
	      return str.toString();
	   }

	/**
	 *
	 * @return DTC value as hexadecimal MSB
	 */
	public String getCodeAsString() {

		// Each byte becomes two uppercase hex digits followed by a space; for example, {0x0a,
		// 0xbc} gives "0A BC ".
		StringBuilder sb = new StringBuilder();

		// format code
		for (byte b : value) {
			sb.append(String.format("%02x ", b & 0xFF));
		}

		return sb.toString().toUpperCase(Locale.ENGLISH);
	}

	public String getDtcId() {

		StringBuilder sb = new StringBuilder();
		sb.append("dtc_");

		// For example, {0x12, 0xab} gives "dtc_12AB"; fewer than two bytes throws
		// ArrayIndexOutOfBoundsException.
		sb.append(String.format("%02x", value[0] & 0xFF).toUpperCase(Locale.ENGLISH));
		sb.append(String.format("%02x", value[1] & 0xFF).toUpperCase(Locale.ENGLISH));

		return sb.toString();
	}

	@Override
	public int compareTo(DiagnosticTroubleCode arg0) {
		// Both numbers lie in 0..65535, so the subtraction cannot overflow. Only the first two
		// bytes decide the order, so codes from different modules can compare as 0 while not being
		// equal.
		int number = Integer.parseInt(this.getCodeAsString().replace(" ", "").substring(0, 4), 16);
		int number2 = Integer.parseInt(arg0.getCodeAsString().replace(" ", "").substring(0, 4), 16);
		return number - number2;
	}

    @Override
    public boolean equals(Object o) {
        if (this == o){
        	return true;
        }
        if (o == null || getClass() != o.getClass()) {
        	return false;
        }
        DiagnosticTroubleCode dtcObj1 = (DiagnosticTroubleCode) o;
        // EqualsBuilder compares the byte arrays by content. The module reference, DTC type,
        // network type and attached data are ignored.
        return new EqualsBuilder()
                .append(this.value, dtcObj1.value)
                .append(this.moduleAddr, dtcObj1.moduleAddr)
                .append(this.bGGDSModule,dtcObj1.bGGDSModule)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal codes share a hash.
        return new HashCodeBuilder()
                .append(this.value)
                .append(this.moduleAddr)
                .append(this.bGGDSModule)
                .toHashCode();
    }

	public void addSnapShotData(DSPSnapShotData snapData) {

		 dspSnapShotData.add(snapData);
	}


	public List<DSPSnapShotData> getSnapShotList() {

		return dspSnapShotData;
	}

	public void setFreezeFrameSnapShotData(DSPSnapShotData freeze) {

		 this.dspFreezeFrameData = freeze;
	}

	public DSPSnapShotData getFreezeFrameSnapShotData() {

		return dspFreezeFrameData;
	}

	public DTCType getDtcType() {
		return dtctype;
	}


	public Map<Integer, Integer> getCounterValueMap() {
		// Returns the live map; setCounterValueMap replaces the reference rather than copying
		// entries.
		return counterValueMap;
	}

	public void setCounterValueMap(Map<Integer, Integer> counterValueMap) {
		this.counterValueMap = counterValueMap;
	}

	public void addFreezeFrameData(DSPSnapShotData freezeFrameData) {

		dspFreezeFrameList.add(freezeFrameData);
	}

	public List<DSPSnapShotData> getFreezeFrameDataList() {

		return dspFreezeFrameList;
	}

	public  VehicleNetwork getNetworkType() {
	    return networkType;
	  }

	  public  void setNetworkType( VehicleNetwork networkType) {
	    this.networkType = networkType;
	  }
}
