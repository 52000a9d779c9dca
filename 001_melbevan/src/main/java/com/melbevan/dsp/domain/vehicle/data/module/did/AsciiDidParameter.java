package com.melbevan.dsp.domain.vehicle.data.module.did;

import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;
import com.melbevan.etis.runtime.utils.io.codec.StringCodec;
import com.melbevan.fdrs.comms.rnd.model.mdl2.api.AsciiParameters;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsciiDidParameter implements DidParameter {
    private static final long serialVersionUID = -1949663638384019054L;
    private byte fillValue;
    private boolean rightJustified;
    private transient StringCodec codec;
    private static final Logger LOG = LoggerFactory.getLogger(AsciiDidParameter.class);

    private AsciiDidParameter() {
    }

    public AsciiDidParameter(AsciiParameters asciiParam) {
        this.fillValue = Short.decode(asciiParam.getAsciiFillValue()).byteValue();
        this.rightJustified = asciiParam.getJustification().equalsIgnoreCase("right") ? true : false;
        codec = new StringCodec(fillValue, rightJustified);
    }

    @Override
    public String decode(byte[] data) {

        if (codec == null) {
            codec = new StringCodec(fillValue, rightJustified);
        }
        try {
            String value = (String) codec.decodeRaw(data);
            if (value != null) {
                value = value.replace('\u0000', ' ').trim();
            }
            return value;
        } catch (DataDecodingException e) {
            LOG.warn("Unable to decode did data. Recieved error message {}", e.getMessage());
        }
        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + fillValue;
        result = prime * result + (rightJustified ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AsciiDidParameter)) {
            return false;
        }
        AsciiDidParameter other = (AsciiDidParameter) obj;
        if (fillValue != other.fillValue) {
            return false;
        }
        if (rightJustified != other.rightJustified) {
            return false;
        }
        return true;
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        codec = new StringCodec(fillValue, rightJustified);
    }

    public byte getFillValue() {
        return fillValue;
    }

    public boolean getRightJustifiedValue() {
        return rightJustified;
    }

}
