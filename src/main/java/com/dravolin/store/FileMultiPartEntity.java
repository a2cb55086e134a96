/*
 * Wraps the output stream handed to writeTo in a counting filter, so the listener hears a running
 * byte total while the whole multipart body is written, boundaries and part headers included.
 */
package com.dravolin.store;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * A multipart entity that reports the number of bytes written so far to its listener.
 */
public class FileMultiPartEntity extends MultipartEntity {
    private final ProgressListener listener;

    public FileMultiPartEntity(HttpMultipartMode mode, String boundary, Charset charset, ProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // A new counter is made on each call, so a second writeTo counts from zero again.
        super.writeTo(new CountingOutputStream(outstream, listener));
    }

    public interface ProgressListener {
        void transferred(long num);
    }

    private static class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long transferred;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Passing the block on whole replaces FilterOutputStream's byte-by-byte default, so
            // the listener gets one call per block.
            out.write(b, off, len);
            transferred += len;
            // The running total is reported, not the block size: blocks of 4096 and 1000 bytes
            // report 4096, then 5096.
            listener.transferred(transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            listener.transferred(transferred);
        }
    }
}
