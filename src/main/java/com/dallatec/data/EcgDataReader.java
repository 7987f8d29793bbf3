/*
 * Loads ECG data fully into memory from a file, a byte array or a stream.
 */
package com.dallatec.data;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 心电数据读取器：把文件、字节数组或输入流的数据整个读入。
 */
public final class EcgDataReader {
	private final byte[] bytes;

	public EcgDataReader(String filename) throws IOException {
		FileInputStream in = new FileInputStream(filename);
		try {
			this.bytes = readAll(in);
		} finally {
			// The file is closed even when reading fails.
			in.close();
		}
	}

	public EcgDataReader(byte[] bytes) {
		// The array is kept as given, not copied.
		this.bytes = bytes;
	}

	public EcgDataReader(InputStream in) throws IOException {
		// This stream is left open for the caller to close.
		this.bytes = readAll(in);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Stops when read returns -1 at the end of the stream.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
