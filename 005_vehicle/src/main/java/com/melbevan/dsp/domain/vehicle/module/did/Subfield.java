/*
 * Holds one named slice of a DataIdentifier's payload, given as the bit range msb down to lsb, and
 * turns it into bytes and display text. The payload arrives either from a response message through
 * notifyMessageReceived or from the owning DID through setDidData. For a SINGLE_VALUE DID the
 * whole payload is kept; otherwise extractData masks out the bit range. getDataAsString caches hex
 * text, and getDataFormatted renders it through the converter or by data type.
 */
package com.melbevan.dsp.domain.vehicle.module.did;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleMessage;
import com.melbevan.dsp.domain.vehicle.data.module.did.DataType;
import com.melbevan.dsp.domain.vehicle.data.module.did.DidParameter;
import com.melbevan.dsp.domain.vehicle.data.module.did.DidType;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Locale;

public class Subfield
{

    /**
     * Created with the subfield and returned by getMessage; notifyMessageReceived reads the
     * incoming message without storing it here.
     */
    private final VehicleMessage message = new VehicleMessage();
    private String shortName;
    private DataType dataType;
    private DataIdentifier did;
    /**
     * Bit positions counted from bit 0, the lowest bit of the last payload byte; if msb is below
     * lsb the mask in extractData is empty and the value is zero.
     */
    private int msb;
    private int lsb;
    private String dataAsString;
    private byte[] data;
    private DidParameter converter;
    private boolean responseReceived = false;

    @SuppressWarnings("unused")
    private Subfield()
    {
    }

    public Subfield(DataIdentifier did, int msb, int lsb, String shortName, DataType dataType, DidParameter converter)
    {
        this.did = did;
        this.msb = msb;
        this.lsb = lsb;
        this.shortName = shortName;
        this.dataType = dataType;
        this.converter = converter;
    }

    public boolean notifyMessageReceived(VehicleMessage message)
    {
        // No DID check happens here, and the result is always true; when called from
        // DataIdentifier.notifyMessageReceived the DID has already been matched.
        byte[] data = message.getData();

        if (DidType.SINGLE_VALUE != this.did.getType())
        {
            if (message.getDataAsString().substring(12, 14).equals("71"))
            {
                this.data = extractData(Arrays.copyOfRange(data, 13, data.length));
            }
            else
            {
                this.data = extractData(Arrays.copyOfRange(data, 7, data.length));
            }
        }
        else
        {
            if (message.getDataAsString().substring(12, 14).equals("71"))
            {
                this.data = Arrays.copyOfRange(data, 13, data.length);
            }
            else
            {
                this.data = Arrays.copyOfRange(data, 7, data.length);
            }
        }

        this.dataAsString = null;
        this.responseReceived = true;

        return true;
    }

    public String getIdAsString()
    {
        // Unpadded hex, uppercased, e.g. DID 0xF190 with msb 15 and lsb 0 gives "F190:F-0".
        return (Integer.toHexString(did.getId()) + ":" + Integer.toHexString(msb) + "-" + Integer.toHexString(lsb)).toUpperCase(Locale.ENGLISH);
    }

    public String getShortName()
    {
        return shortName;
    }

    public byte[] getData()
    {
        if (data != null)
        {
            return data.clone();
        }
        else
        {
            // Unlike DataIdentifier.getData, no data yields a one-byte zero array rather than
            // null.
            return new byte[1];
        }
    }

    public String getDataAsString()
    {
        // Same hex caching as DataIdentifier.getDataAsString; stays null while data is null.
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

    /**
     * The converter takes precedence. Otherwise UNSIGNED and ENUMERATED hex is shown in decimal
     * with at least two digits ("0A" gives "10"), as a long, so values of 80000000 and above stay
     * positive.
     * Returns null when there is no data.
     */
    public String getDataFormatted()
    {
        String tmpData;
        String dataString;

        if ((converter != null) && (data != null))
        {
            // decode is called twice, once for the null check and once for the text.
            if (converter.decode(data) != null)
            {
                tmpData = converter.decode(data).toString();
            }
            else
            {
                tmpData = null;
            }
        }
        else
        {
            if (data != null)
            {
                dataString = getDataAsString().replace(" ", "");
                // Example: bytes {0x01, 0x2C} give "012C", parsed as 300; nine or more bytes, or
                // eight with the top bit set, exceed a long and make parseLong throw
                // NumberFormatException.
                if (!"".equals(dataString) && (dataType == DataType.UNSIGNED || dataType == DataType.ENUMERATED))
                {
                    long num = Long.parseLong(dataString, 16);
                    tmpData = String.format("%02d", num);
                }
                else if (dataType == DataType.BYTES)
                {
                    // BYTES and the fallback branch both give the hex text without spaces; an
                    // empty string ends as null.
                    tmpData = dataString;
                }
                else if (!dataString.isEmpty())
                {
                    tmpData = dataString;
                }
                else
                {
                    tmpData = null;
                }
            }
            else
            {
                tmpData = null;
            }
        }

        return tmpData;
    }

    public DidParameter getConverter()
    {
        return converter;
    }

    public boolean isResponseReceived()
    {
        return responseReceived;
    }

    public VehicleMessage getMessage()
    {
        return message;
    }

    public DataType getDataType()
    {
        return dataType;
    }

    private byte[] extractData(byte[] data)
    {
        int length;
        // The bytes are read as a signed big-endian number, and zero length throws
        // NumberFormatException; a set top bit makes it negative, but the AND with the positive
        // mask keeps only the two's-complement bits in range.
        BigInteger bigInteger = new BigInteger(data);
        BigInteger bitMask = BigInteger.ZERO;

        length = msb - lsb + 1;
        // Builds a mask of length one-bits, which is then shifted to start at lsb.
        for (int i = 0; i < length; i++)
        {
            bitMask = bitMask.shiftLeft(1);
            bitMask = bitMask.or(BigInteger.ONE);
        }

        bitMask = bitMask.shiftLeft(lsb);

        // Example: bytes {0x12, 0x34} with msb 11 and lsb 4 give mask 0xFF0; 0x1234 AND 0xFF0 is
        // 0x230, shifted right by 4 gives 0x23.
        bigInteger = bigInteger.and(bitMask);
        bigInteger = bigInteger.shiftRight(lsb);

        String hex = bigInteger.toString(16);

        // Two or more hex digits are split into bytes, left-padded to an even count, e.g. 0xABC
        // becomes {0x0A, 0xBC}; a single digit, value 0 to 15, comes from toByteArray as one byte.
        if (hex.length() > 1)
        {
            hex = hex.length() % 2 == 0 ? hex : "0" + hex;
            byte val[] = new byte[hex.length() / 2];
            for (int i = 0; i < val.length; i++)
            {
                int index = i * 2;
                int j = Integer.parseInt(hex.substring(index, index + 2), 16);
                val[i] = (byte) j;
            }
            return val;
        }
        else
        {
            return bigInteger.toByteArray();
        }
    }

    public void setDidData(byte[] data)
    {
        this.dataAsString = null;
        // The cache is cleared first; a non-SINGLE_VALUE DID extracts the bit range, a
        // SINGLE_VALUE one keeps a copy of the whole payload.
        if (DidType.SINGLE_VALUE != this.did.getType())
        {
            this.data = extractData(data);
        }
        else
        {
            this.data = data.clone();
        }
    }

    public int getLsb()
    {
        return lsb;
    }

    public int getMsb()
    {
        return msb;
    }

    public DataIdentifier getDid()
    {
        return did;
    }
}
