// Stand-in for the platform's text codec: reads bytes as ASCII and strips the fill byte on the padded side.
package com.melbevan.etis.runtime.utils.io.codec;

import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

public class StringCodec implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte fill;
    private final boolean rightJustified;

    public StringCodec(byte fill, boolean rightJustified) {
        this.fill = fill;
        this.rightJustified = rightJustified;
    }

    /** Right-justified text is padded on the left, left-justified text on the right. */
    public Object decodeRaw(byte[] data) throws DataDecodingException {
        if (data == null) {
            throw new DataDecodingException("no data");
        }
        int start = 0;
        int end = data.length;
        if (rightJustified) {
            while (start < end && data[start] == fill) {
                start++;
            }
        } else {
            while (end > start && data[end - 1] == fill) {
                end--;
            }
        }
        return new String(data, start, end - start, StandardCharsets.ISO_8859_1);
    }
}
