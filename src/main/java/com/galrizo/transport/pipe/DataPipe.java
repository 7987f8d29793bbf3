package com.galrizo.transport.pipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Bytes from the line (write) are read from getInputStream, which never blocks and gives 0 when
 * there is nothing; bytes written to getOutputStream wait for the line (takeOutput). A null write
 * is a keep-alive and adds nothing. close empties both ways, so the streams stay usable.
 */
public final class DataPipe implements Pipe {

    /**
     * Concurrent queues let the line side and the reader side work without a lock.
     */
    private final ConcurrentLinkedQueue<Byte> incoming = new ConcurrentLinkedQueue<Byte>();
    private final ConcurrentLinkedQueue<Byte> outgoing = new ConcurrentLinkedQueue<Byte>();
    private StateListener listener;

    private final InputStream input = new InputStream() {
        @Override
        public int read() {
            Byte b = incoming.poll();
            // Single-byte reads give -1 when empty, while the array read gives 0.
            return b == null ? -1 : b & 0xFF;
        }

        @Override
        public int read(byte[] buf, int off, int len) {
            int n = 0;
            Byte b;
            while (n < len && (b = incoming.poll()) != null) {
                // Never waits: it returns what is queued, which may be fewer than len.
                buf[off + n++] = b;
            }
            return n;
        }
    };

    private final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) {
            // Only the low 8 bits are kept.
            outgoing.add((byte) b);
        }

        @Override
        public void write(byte[] b) {
            if (b != null) {
                for (byte value : b) {
                    outgoing.add(value);
                }
            }
        }
    };

    public final void setStateListener(StateListener listener) {
        this.listener = listener;
    }

    public final InputStream getInputStream() {
        return input;
    }

    public final OutputStream getOutputStream() {
        return output;
    }

    public final void write(byte[] data) {
        // Null and empty data queue nothing and do not notify the listener.
        if (data == null || data.length == 0) {
            return;
        }
        for (byte b : data) {
            incoming.add(b);
        }
        if (listener != null) {
            // The listener runs after the bytes are queued, so it can already read them.
            listener.onReceived(data.length);
        }
    }

    /**
     * Takes up to buf.length bytes waiting for the line; returns how many.
     */
    public final int takeOutput(byte[] buf) {
        int n = 0;
        Byte b;
        // Bytes leave in the order they were written.
        while (n < buf.length && (b = outgoing.poll()) != null) {
            buf[n++] = b;
        }
        return n;
    }

    public final void close() throws IOException {
        // Queued bytes are dropped. The stream objects stay the same.
        incoming.clear();
        outgoing.clear();
    }
}
