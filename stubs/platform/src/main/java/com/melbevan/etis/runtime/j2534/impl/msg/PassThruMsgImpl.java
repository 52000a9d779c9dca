// Stand-in for the platform's J2534 message: protocol, flags, time stamp and data bytes.
package com.melbevan.etis.runtime.j2534.impl.msg;

import com.melbevan.etis.runtime.vci.j2534.api.service.enums.MessageType;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.Protocol;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.RxStatus;
import com.melbevan.etis.runtime.vci.j2534.api.service.enums.TxFlags;
import com.melbevan.etis.runtime.vci.j2534.api.service.params.FlagSet;
import com.melbevan.etis.runtime.vci.j2534.api.service.params.PassThruMsg;

import java.util.Arrays;
import java.util.HexFormat;

public class PassThruMsgImpl implements PassThruMsg {
    private final Protocol protocol;
    private final FlagSet<RxStatus> rxStatus;
    private final FlagSet<TxFlags> txFlags;
    private final long timestamp;
    private final byte[] data;

    public PassThruMsgImpl(Protocol protocol, FlagSet<RxStatus> rxStatus, FlagSet<TxFlags> txFlags, long timestamp,
                           int dataSize, int extraDataIndex, byte[] data) {
        this.protocol = protocol;
        this.rxStatus = rxStatus;
        this.txFlags = txFlags;
        this.timestamp = timestamp;
        this.data = Arrays.copyOf(data, dataSize);
    }

    @Override
    public Protocol getProtocol() {
        return protocol;
    }

    @Override
    public FlagSet<RxStatus> getRxStatus() {
        return rxStatus;
    }

    @Override
    public FlagSet<TxFlags> getTxFlags() {
        return txFlags;
    }

    @Override
    public byte[] getData() {
        return data.clone();
    }

    @Override
    public long getTimestampLong() {
        return timestamp;
    }

    @Override
    public String doRender() {
        return doRender(MessageType.RxMessage);
    }

    @Override
    public String doRender(MessageType type) {
        String hex = HexFormat.ofDelimiter(" ").withUpperCase().formatHex(data);
        return type + " " + protocol + " " + rxStatus + " " + txFlags + ":" + (hex.isEmpty() ? "" : " " + hex);
    }
}
