/*
 * Stands in for YuvImage's native JPEG compression under Robolectric. It encodes only the frame's
 * luminance plane as a greyscale JPEG through javax.imageio, leaving the chroma bytes and the
 * storage buffer unread.
 */
package com.solrodor.racingcourier.host;

import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's JPEG encoder for camera frames, which Robolectric lacks (YuvImage.compressToJpeg
 * writes nothing there): encodes the frame's luminance as a grey JPEG with javax.imageio.
 */
@Implements(YuvImage.class)
public class HostYuvImage {
    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
                                                  int[] strides, int quality, OutputStream stream, byte[] storage) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < height; y++) {
            // Each row copies width bytes of plane 0 from offsets[0] + y * strides[0]; for
            // example, with stride 640 and offset 0, row 2 takes bytes 1280 to 1919.
            image.getRaster().setDataElements(0, y, width, 1, Arrays.copyOfRange(yuv, offsets[0] + y * strides[0], offsets[0] + y * strides[0] + width));
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Android's 0–100 quality maps onto imageio's 0.0–1.0 scale, so 90 becomes 0.9.
        param.setCompressionQuality(quality / 100f);
        // Closing the cache stream at the end of the try flushes the encoded bytes into the
        // caller's stream.
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(stream)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        return true;
    }
}
