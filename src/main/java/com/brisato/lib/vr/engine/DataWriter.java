/*
 * Adds no behaviour, so each write passes straight to the wrapped byte array stream.
 */
package com.brisato.lib.vr.engine;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;

/**
 * Writes through to the ByteStreamHolder's buffer.
 */
final class DataWriter extends FilterOutputStream {
	DataWriter(ByteArrayOutputStream out) {
		super(out);
	}
}
