// Stand-in for the platform's message received on a logical channel.
package com.melbevan.etis.runtime.vci.j2534.mux.msg;

import com.melbevan.etis.runtime.vci.j2534.api.service.enums.DoipErrFlags;
import com.melbevan.etis.runtime.vci.j2534.api.service.params.FlagSet;

import java.nio.ByteBuffer;
import java.util.HexFormat;

public class MuxMessage {
    private final byte[] data;
    private final FlagSet<DoipErrFlags> errorFlags;

    public MuxMessage(byte[] data, FlagSet<DoipErrFlags> errorFlags) {
        this.data = data.clone();
        this.errorFlags = errorFlags;
    }

    /** A fresh buffer at position 0 with limit = data length. */
    public ByteBuffer getDataBuffer() {
        return ByteBuffer.wrap(data.clone());
    }

    public FlagSet<DoipErrFlags> getErrorFlags() {
        return errorFlags;
    }

    public String doRender() {
        String hex = HexFormat.ofDelimiter(" ").withUpperCase().formatHex(data);
        return "Rx " + errorFlags + ":" + (hex.isEmpty() ? "" : " " + hex);
    }
}
