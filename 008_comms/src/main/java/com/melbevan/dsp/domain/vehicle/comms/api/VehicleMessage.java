/*
 * Holds one vehicle network frame as raw bytes plus its network, timestamp and start-of-message
 * flag, and decodes it on demand. The accessors assume a four-byte big-endian message ID, then the
 * service byte at index 4. A 0x7F there marks a negative response whose code sits at index 6.
 * Service matching is delegated to UdsServiceRequest and code lookup to NegativeResponseCode.
 */
package com.melbevan.dsp.domain.vehicle.comms.api;

import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.comms.uds.UdsServiceRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class VehicleMessage {
           
    private VehicleNetwork protocol;
    private byte data[];
    /**
     * Lazily built hex text of data, cleared by setData so it never describes stale bytes.
     */
    private String dataAsString;
	private long timeStamp;

    private boolean startOfMessage;

    /**
     * Leaves data unset, so setData must be called before any accessor that reads the bytes.
     */
    public VehicleMessage(){}
    
    /**
     * The array is cloned so later changes by the caller do not alter this message.
     */
    public VehicleMessage(VehicleNetwork protocol, byte data[] ) {
    	this.protocol = protocol;
    	this.data = data.clone();
    	this.timeStamp = 0;
    }
    
    public VehicleMessage(VehicleNetwork protocol, byte data[], long timeStampVal) {
    	this.protocol = protocol;
    	this.data = data.clone();
    	this.timeStamp = timeStampVal;
    }
    
    public VehicleMessage(VehicleNetwork protocol, byte data[], long timeStampVal, boolean startOfMessage){
    	this.protocol = protocol;
    	this.data = data.clone(); 
    	this.timeStamp = timeStampVal;
    	this.startOfMessage = startOfMessage;		
	}
    
    public boolean isStartOfMessage(){
        return this.startOfMessage;
    }
    
    /** Get the request ID sent in the message request */
    public int getMessageId() {
        // ByteBuffer reads big-endian, so for data 00 00 07 E8 the ID is 0x7E8; copyOfRange
        // zero-pads a shorter array on the right.
        return ByteBuffer.wrap(Arrays.copyOfRange(data, 0, 4)).getInt();
    }
    
    public String getMessageIdAsString() {
        return Integer.toHexString(getMessageId());
    }

    public boolean isNegativeResponse() {
        if(data.length > 4) {
            if(data[4] == 0x7F) {
                return true;
            }
        }
        
        return false;
    }
    
    public NegativeResponseCode getNegativeResponseCode(){
        if ( !isNegativeResponse() ){
            return NegativeResponseCode.success;
        }
    	
        if (data.length > 6) {
            // For 00 00 07 E8 7F 22 31 the code byte 0x31 resolves to requestOutOfRange.
            return NegativeResponseCode.getNegativeResponseByCode(data[6]);
        }
    	return NegativeResponseCode.unknown;
    }

    public UdsServiceRequest getServiceRequest() {
        return UdsServiceRequest.getServiceRequestByPositiveVehicleResponse(data);
    }
    
    public void setNetworkProtocol(VehicleNetwork protocol) {
        this.protocol = protocol;
    }
    
    public VehicleNetwork getNetworkProtocol() {
        return this.protocol;
    }
    
    /**
     * Sets the raw data response buffer.
     * @param data raw response bytes, copied
     */
    public void setData(byte data[]) {
        this.data = data.clone();
        this.dataAsString = null;
    }
    
    /**
     * Gets a copy of the data response array.
     * @return copy of the raw response bytes
     */
    public byte[] getData() {
        return data.clone();
    }
    
    /**
     * Gets the hexadecimal string value for byte data, useful for a toString() implementation
     */
    public String getDataAsString() {
    	if (this.dataAsString == null || this.dataAsString.isEmpty()) {
    		StringBuilder sb = new StringBuilder();
    		for (byte e : this.data) {
    			// Masking to the low byte keeps negative bytes to two digits, so (byte)0xE8 prints
    			// as E8; each byte is followed by a space.
    			sb.append(String.format("%02x ", (0x000000FF & ((int) e))));
    		}
    		this.dataAsString = sb.toString().toUpperCase(Locale.ENGLISH);
    	}

    	return this.dataAsString;
    }
    public void setTimeStamp(long timeVal) {
        this.timeStamp = timeVal;
    }
    
    public long getTimeStamp() {
        return this.timeStamp;
    }

    @Override
    public boolean equals(Object obj) {
    	if (this == obj)
    		return true;
    	if (obj == null)
    		return false;
    	if (getClass() != obj.getClass())
    		return false;
    	
        final VehicleMessage other = (VehicleMessage) obj;
        String thisData = this.getDataAsString();
        String otherData = other.getDataAsString();
    	// Timestamp and start-of-message flag are ignored; messages match when their networks are
    	// the same constant and their bytes give the same hex text.
    	return this.protocol == other.protocol && thisData.equals(otherData);
    }

    @Override
    public int hashCode() {
        // Hashes the byte contents rather than the array reference, so equal messages hash alike.
        final HashCodeBuilder builder = new HashCodeBuilder()
                                    .append(protocol)
                                    .append(data);

        return builder.toHashCode();
    }
    
}
