/*
 * Encodes text as a QR code with ZXing into a black-and-white image and can write that image as a
 * PNG file. generate encodes the text with a UTF-8 hint and converts the resulting bit matrix
 * pixel by pixel. save calls generate and writes the image, returning the path on success and null
 * when encoding or writing fails.
 */
package com.lorvezo.vpn.utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * 二维码
 */
public class QRCode {

    // 白色画笔色值
    private static final int white = 0xFFFFFFFF;
    // 黑色画笔色值
    private static final int black = 0xFF000000;

    // 保存到图片
    public static String save(String data, String path) {
        // Null sizes are replaced by the 300-pixel default in generate.
        return save(data, path, null, null);
    }

    // 保存到图片
    public static String save(String data, String path, Integer width, Integer height) {
        BufferedImage image = generate(data, width, height);
        if (image == null) {
            return null;
        }
        try {
            // ImageIO.write returns false when no PNG writer is available, which is reported as
            // null like an IOException.
            if (!ImageIO.write(image, "png", new File(path))) {
                return null;
            }
            return path;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // 生成图片
    public static BufferedImage generate(String data) {
        return generate(data, null, null);
    }

    // 生成图片
    public static BufferedImage generate(String data, Integer width, Integer height) {
        // Missing or non-positive sizes fall back to 300 pixels, e.g. width 0 and height null give
        // a 300 by 300 image.
        if (width == null || width < 1) {
            width = 300;
        }
        if (height == null || height < 1) {
            height = 300;
        }
        Map<EncodeHintType, Object> hint = new HashMap<>();
        // The UTF-8 hint lets non-ASCII text such as Chinese be encoded into the code.
        hint.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        MultiFormatWriter formatWriter = new MultiFormatWriter();
        try {
            // Encoding failures, such as empty data or text too long for a QR code, are caught
            // below and give null.
            BitMatrix bitMatrix = formatWriter.encode(data, BarcodeFormat.QR_CODE, width, height, hint);
            return toBufferedImage(bitMatrix);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 生成图片
    private static BufferedImage toBufferedImage(BitMatrix matrix) {
        // Sizes are read from the matrix, because ZXing can return a larger matrix than requested
        // when the code needs more modules.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Set bits become black modules and clear bits become the white background.
                int rgb = matrix.get(x, y) ? black : white;
                image.setRGB(x, y, rgb);
            }
        }
        return image;
    }

}
