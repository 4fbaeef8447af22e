package com.brisato.lib.vr.engine;

import java.io.ByteArrayOutputStream;

/**
 * outputStream is built on buffer. getBytes returns a new array holding buffer's current contents.
 */
public final class ByteStreamHolder {
    public static String value;
    private ByteArrayOutputStream buffer;

    DataWriter outputStream;

    public ByteStreamHolder() {
        buffer = new ByteArrayOutputStream();
        outputStream = new DataWriter(buffer);
    }

    public final byte[] getBytes() {
        if (null != buffer) {
            return buffer.toByteArray();
        }
        return null;
    }
}
