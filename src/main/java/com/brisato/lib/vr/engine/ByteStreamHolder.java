package com.brisato.lib.vr.engine;

import java.io.ByteArrayOutputStream;

/**
 * writer is built on buffer. getBytes returns a new array holding buffer's current contents.
 */
public final class ByteStreamHolder {
    public static String value;
    private ByteArrayOutputStream buffer;

    DataWriter writer;

    public ByteStreamHolder() {
        buffer = new ByteArrayOutputStream();
        writer = new DataWriter(buffer);
    }

    public final byte[] getBytes() {
        if (null != buffer) {
            return buffer.toByteArray();
        }
        return null;
    }
}
