/*
 * Stand-in for the host map library's writer interface, which can't be had: it holds the public
 * methods that PNGImageWriter implements, and nothing more.
 */
package com.esri.mo2.map.img;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.Hashtable;

public interface ImageWriter {

    ImageWriter createInstance();

    void exportImage(OutputStream output, BufferedImage image);

    String[] getListOfExtension();

    String getDescription();

    void setAttribute(String name, String value);

    Hashtable getListAttributes();
}
