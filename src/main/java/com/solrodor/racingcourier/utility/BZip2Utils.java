package com.solrodor.racingcourier.utility;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Compresses and expands whole .bz2 streams (with the "BZh" header), the form of every MQTT
 * payload in both directions.
 */
public class BZip2Utils {

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream out = new BZip2CompressorOutputStream(bytes);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        return bytes.toByteArray();
    }

    /**
     * Data that is not a bzip2 stream throws IOException.
     */
    public static byte[] decompress(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new BZip2CompressorInputStream(new ByteArrayInputStream(data), true);
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }
}
