/*
 * Models one data identifier read from a vehicle module: its address, type, size, payload bytes
 * and the Subfields that split that payload. A response is offered through notifyMessageReceived,
 * which compares the identifier text in the message with this one's four-digit hex id. On a match
 * it stores the payload, records the message and lets each subfield take its own slice from the
 * same message. setData and setDataForVariableLengthDid supply bytes directly instead, storing
 * them reversed and passing them to each subfield. The hex text for display is built lazily and
 * cached until the payload changes.
 */
package com.melbevan.dsp.domain.vehicle.module.did;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.data.module.did.DidType;
import com.melbevan.dsp.domain.vehicle.module.BaseModule;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This holds DID information.
 */
public class DataIdentifier
{

    private static final Logger LOG = LoggerFactory.getLogger(DataIdentifier.class);

    private int address;
    /**
     * Hex text cache for getDataAsString; every path that replaces data sets it back to null so
     * the next read rebuilds it.
     */
    private String dataAsString;
    /**
     * Payload bytes after the DID header, or null until a matching response or a setData call
     * supplies them.
     */
    private byte[] data;
    private boolean config;
    /**
     * Set once a response whose DID matches is accepted; nothing in this class clears it again.
     */
    private boolean responseReceived = false;
    private List<Subfield> subfields;
    private DidType type;
    private short size;
    private BaseModule module;
    /**
     * Last message accepted by notifyMessageReceived, null before the first match.
     */
    private VehicleMessage message;
    private boolean hasMDLData = false;

    @SuppressWarnings("unused")
    private DataIdentifier()
    {
    }

    public DataIdentifier(BaseModule module, int address, boolean config, DidType type, short size)
    {
        this.module = module;
        this.address = address;
        this.config = config;
        this.type = type;
        this.size = size;
        this.subfields = new ArrayList<>();
    }

    /**
     * Looks up this package's DidType by the runtime type's name; the size is cast to short, so
     * values above 32767 wrap, e.g. 40000 becomes -25536.
     */
    public DataIdentifier(BaseModule module,
                          int address,
                          boolean config,
                          com.melbevan.etis.runtime.mdx.DidType didType,
                          long size)
    {
        this.module = module;
        this.address = address;
        this.config = config;
        this.type = DidType.getDidTypeforName(didType.getName());
        this.size = (short) size;
        this.subfields = new ArrayList<>();
    }

    public boolean notifyMessageReceived(VehicleMessage message)
    {
        // The offsets below are string indices into the message's text form, so a text shorter
        // than them throws StringIndexOutOfBoundsException.
        String data = message.getDataAsString();
        String did;

        // a "71" response carries the DID at a different offset
        if (data.substring(12, 14).equals("71"))
        {
            did = data.substring(33, 39).replace(" ", "");
        }
        else
        {
            did = data.substring(15, 20).replace(" ", "");
        }

        // getIdAsString gives four uppercase hex digits, so the extracted text must match exactly,
        // e.g. address 0xF190 needs "F190"; a mismatch leaves all state untouched and returns
        // false.
        if (did.equals(getIdAsString()))
        {
            byte[] rawData = message.getData();
            // The byte payload skips 13 bytes for a "71" response and 7 otherwise, the same
            // offsets each Subfield uses.
            if (data.substring(12, 14).equals("71"))
            {
                this.data = Arrays.copyOfRange(rawData, 13, rawData.length);
            }
            else
            {
                this.data = Arrays.copyOfRange(rawData, 7, rawData.length);
            }
            // Cleared so getDataAsString rebuilds from the new bytes.
            this.dataAsString = null;
            this.responseReceived = true;
            this.message = message;
            LOG.debug("{} - {}: {}", module.getAddressAsString(), this.getIdAsString(), this.getSubfields());
            // copy the data to each DidSubfield portion of this Did
            for (Subfield subfield : subfields)
            {
                // Each subfield extracts from the message itself, not from this.data.
                subfield.notifyMessageReceived(message);
            }
            return true;
        }

        return false;
    }

    public List<Subfield> getSubfields()
    {
        return subfields;
    }

    public BaseModule getModule()
    {
        return module;
    }

    public int getId()
    {
        return address;
    }

    public String getIdAsString()
    {
        // Zero-padded to four digits, e.g. 0x1A gives "001A"; addresses above 0xFFFF give more
        // digits.
        return String.format(Locale.ENGLISH, "%04X", address);
    }

    public byte[] getIdAsBytes()
    {
        // putInt writes big-endian, so the last two bytes are the low 16 bits: 0xF190 gives {0xF1,
        // 0x90}, and any higher bits are dropped.
        byte[] result = ByteBuffer.allocate(4).putInt(getId()).array();
        return Arrays.copyOfRange(result, 2, 4);
    }

    @SuppressFBWarnings(value = "PZLA_PREFER_ZERO_LENGTH_ARRAYS", justification = "returning null when actual data is not present")
    public byte[] getData()
    {
        if (data != null)
        {
            // Returns a copy so callers cannot change the stored payload; null when no data has
            // arrived.
            return data.clone();
        }
        else
        {
            return null;
        }
    }

    /**
     * Built from the data, e.g. {0x0a, 0xff} gives "0A FF". It is cached until the data changes.
     */
    public String getDataAsString()
    {
        // An empty cached string also triggers a rebuild; while data is still null the result
        // stays null.
        if (dataAsString == null || dataAsString.isEmpty())
        {
            if (data != null)
            {
                StringBuilder builder = new StringBuilder();
                for (byte d : data)
                {
                    builder.append(String.format("%02x ", d & 0xff));
                }
                dataAsString = builder.toString().toUpperCase(Locale.ENGLISH).trim();
            }
        }
        return dataAsString;
    }

    public boolean isConfig()
    {
        return config;
    }

    public boolean isResponseReceived()
    {
        return responseReceived;
    }

    public VehicleMessage getMessage()
    {
        return message;
    }

    public DidType getType()
    {
        return type;
    }

    public void setType(DidType type)
    {
        this.type = type;
    }

    public short getSize()
    {
        return size;
    }

    public void setSize(short size)
    {
        this.size = size;
    }

    public void addSubfield(Subfield didSubfield)
    {
        subfields.add(didSubfield);
    }

    /**
     * Replaces the list with the caller's list rather than appending, so earlier subfields are
     * dropped and later addSubfield calls add to that same list.
     */
    public void addSubfields(List<Subfield> subfields)
    {
        this.subfields = subfields;
    }

    public void setModule(BaseModule module)
    {
        this.module = module;
    }

    public void setData(byte[] data)
    {
        // A null array throws NullPointerException here. The stored copy is reversed, while each
        // subfield receives the caller's array in its original order.
        this.data = data.clone();
        this.dataAsString = null;
        reverseData(this.data);
        for (Subfield subfield : subfields)
        {
            subfield.setDidData(data);
            LOG.debug("Set data for DID " + address + ":" + subfield.getShortName() + ":" + subfield.getDataFormatted());
        }
    }

    /**
     * Same steps as setData, without the per-subfield debug log.
     */
    public void setDataForVariableLengthDid(byte[] data)
    {
        this.data = data.clone();
        this.dataAsString = null;
        reverseData(this.data);
        for (Subfield subfield : subfields)
        {
            subfield.setDidData(data);
        }
    }

    public boolean hasMDLData()
    {
        return hasMDLData;
    }

    public void setHasMDLData(boolean hasMDLData)
    {
        this.hasMDLData = hasMDLData;
    }

    /**
     * Reverses in place by swapping from both ends; on odd lengths the middle element swaps with
     * itself, e.g. {1, 2, 3} becomes {3, 2, 1}.
     */
    private void reverseData(byte[] payload)
    {
        int len = payload.length;

        for (int i = 0, j = len - 1; i <= j; i++, j--)
        {
            byte temp = payload[i];

            payload[i] = payload[j];
            payload[j] = temp;
        }
    }
}
