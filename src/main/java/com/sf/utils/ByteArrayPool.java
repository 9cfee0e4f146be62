package com.sf.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 字节数组缓存池: hands out recycled buffers at least as large as asked for, and keeps returned
 * buffers up to sizeLimit bytes in total, dropping the smallest first.
 */
public class ByteArrayPool {
    // Sorted by length, smallest first.
    private final List<byte[]> buffers = new ArrayList<>();
    private final int sizeLimit;
    private int currentSize;

    public ByteArrayPool(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    public synchronized byte[] getBuffer(int len) {
        for (int i = 0; i < buffers.size(); i++) {
            byte[] buf = buffers.get(i);
            if (buf.length >= len) {
                currentSize -= buf.length;
                buffers.remove(i);
                return buf;
            }
        }
        return new byte[len];
    }

    public synchronized void returnBuffer(byte[] buf) {
        if (buf == null || buf.length > sizeLimit) {
            return;
        }
        int pos = 0;
        while (pos < buffers.size() && buffers.get(pos).length < buf.length) {
            pos++;
        }
        buffers.add(pos, buf);
        currentSize += buf.length;
        while (currentSize > sizeLimit) {
            currentSize -= buffers.remove(0).length;
        }
    }
}
