/*
 * Stand-in for the Siemens phone API com.siemens.mp.lcdui.Image: static helpers around MIDP
 * images. createImageFromFile reads a picture from the phone's file system ("0:/folder/a.jpg",
 * read through the file: connection) and scales it down to fit the given size, keeping its
 * aspect ratio; setPixelColor sets one pixel of a mutable image.
 */
package com.siemens.mp.lcdui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Graphics;

public class Image {

    public static javax.microedition.lcdui.Image createImageFromFile(String fileName, int width, int height)
            throws IOException {
        String url = fileName.startsWith("file:") ? fileName
                : "file:///" + (fileName.startsWith("/") ? fileName.substring(1) : fileName);
        byte[] data;
        InputConnection connection = (InputConnection) Connector.open(url, Connector.READ);
        try {
            InputStream in = connection.openInputStream();
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                data = buffer.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            connection.close();
        }
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(data, 0, data.length);
        return scaleToFit(image, width, height);
    }

    public static void setPixelColor(javax.microedition.lcdui.Image image, int x, int y, int color) {
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(x, y, 1, 1);
    }

    private static javax.microedition.lcdui.Image scaleToFit(javax.microedition.lcdui.Image image,
            int maxWidth, int maxHeight) {
        int w = image.getWidth();
        int h = image.getHeight();
        if (maxWidth <= 0 || maxHeight <= 0 || (w <= maxWidth && h <= maxHeight)) {
            return image;
        }
        // scale by the smaller of maxWidth / w and maxHeight / h
        int newW;
        int newH;
        if ((long) w * maxHeight > (long) h * maxWidth) {
            newW = maxWidth;
            newH = Math.max(1, (int) ((long) h * maxWidth / w));
        } else {
            newH = maxHeight;
            newW = Math.max(1, (int) ((long) w * maxHeight / h));
        }
        int[] source = new int[w * h];
        image.getRGB(source, 0, w, 0, 0, w, h);
        int[] target = new int[newW * newH];
        for (int y = 0; y < newH; y++) {
            int sy = y * h / newH;
            for (int x = 0; x < newW; x++) {
                target[y * newW + x] = source[sy * w + x * w / newW];
            }
        }
        return javax.microedition.lcdui.Image.createRGBImage(target, newW, newH, true);
    }
}
