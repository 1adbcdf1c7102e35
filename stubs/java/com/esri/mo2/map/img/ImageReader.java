/*
 * Stand-in for the host map library's reader interface, which can't be had: it holds the public
 * methods that the readers in com.esri.mo2.ext.img implement, and nothing more.
 */
package com.esri.mo2.map.img;

import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;

public interface ImageReader {

    ImageReader createInstance();

    String[] getListOfExtension();

    String getDescription();

    void setFilename(String filename);

    String getFilename();

    AffineTransform getAffineTransform();

    String getProjection();

    int getWidth();

    int getHeight();

    boolean readHeader();

    RenderedImage readImageBody();
}
