package com.esri.mo2.ext.img;

import com.esri.mo2.map.img.ImageReader;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;

import javax.media.jai.TiledImage;

/**
 * MrSIDImageReader is class for Decoding the MrSID (Multiresolution Seamless Image Database) Image Format.
 */

public class MrSIDImageReader implements ImageReader {
    private String filename = "";

    private boolean headerRead = false;

    // pixel dimensions
    private int width = 0;

    private int height = 0;

    private RenderedImage image = null;

    private int numBands;

    // supported file extensions
    private String[] extensions = null;

    private String[] worldFileExtensions = null;

    private static boolean nativeLibLoaded = false;

    static {
        // load native library
        try {

            System.loadLibrary("esri_jni_mrsid");
            nativeLibLoaded = true;
        }
        catch (UnsatisfiedLinkError e) {
        }
    }

    /**
     * public Constructor for creating the MrSIDImageReader instance.
     * Without the native library no extensions are supported.
     */
    public MrSIDImageReader() {
        if (nativeLibLoaded) {
            extensions = new String[2];
            worldFileExtensions = new String[2];
            extensions[0] = "sid";
            worldFileExtensions[0] = "sdw";
            extensions[1] = "sid";
            worldFileExtensions[1] = "sidw";
            return;
        }
        extensions = new String[0];
        worldFileExtensions = new String[0];
    }

    /**
     * Description of what method does: creates a new MrSIDImageReader instance
     * Return Parameters: ImageReader instance is return
     */
    public ImageReader createInstance() {
        return new MrSIDImageReader();
    }

    /**
     * Description of what method does: Returns the list of supported file extensions.
     * Parameters: I/p: none, O/p:none
     * Return Parameters: list of extension is returned
     */
    public String[] getListOfExtension() {
        String[] s_res = nativeLibLoaded ? new String[] { "sid" } : extensions;

        return s_res;
    }

    /**
     * Description of what method does: Returns the long description of reader.
     * Parameters: nothing
     * Return Parameters: description is returned
     */
    public String getDescription() {
        return "Support MrSID (Multiresolution Seamless Image Database).";
    }

    /**
     * Description of what method does:Sets input filename.
     * Parameters:  s_name input filename
     */
    public void setFilename(String s_name) {
        filename = s_name;
    }

    /**
     * Description of what method does:Returns current filename.
     * Parameters:  nothing
     * Return Parameters: filename is returned
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Description of what method does:Returns AffineTransform
     * If world file is missing, returns "empty" affine transform object.
     * Parameters: nothing
     * Return Parameters:Returns AffineTransform
     */
    public AffineTransform getAffineTransform() {
        int i;
        String s_wtfn, s_ext;
        double[] d = new double[6];
        // check for world file
        int j = filename.lastIndexOf('.');
        if (j < 0) {
            return new AffineTransform(); // empty transform
        }
        s_wtfn = filename.substring(0, j);
        s_ext = filename.substring(j + 1);
        // try every world file extension registered for this image extension
        for (i = 0; i < extensions.length; i++) {
            if (0 != extensions[i].compareToIgnoreCase(s_ext)) {
                continue;
            }
            String s_w = s_wtfn + "." + worldFileExtensions[i];
            File f = new File(s_w);
            if (!f.exists()) {
                continue;
            }
            try {
                FileReader fr = new FileReader(new File(s_w));
                StreamTokenizer st = new StreamTokenizer(fr);
                st.parseNumbers();
                boolean b_flag = true;
                int nn = 0;
                while (b_flag && (nn < 6)) {
                    int nt = st.nextToken();
                    b_flag = (nt == StreamTokenizer.TT_NUMBER);
                    if (b_flag) {
                        d[nn] = st.nval;
                    }
                    nn++;
                }
                // world file coords are pixel centers, AffineTransform wants upper left
                d[4] = d[4] - 0.5 * d[0];
                d[5] = d[5] - 0.5 * d[3];
                fr.close();

                if (b_flag) {
                    return new AffineTransform(d);
                }
                else {
                    return new AffineTransform();
                }
            }
            catch (IOException ioe) {
                // try the next world file extension
            }
        }
        return new AffineTransform(); // empty transform
    }

    /**
     * Description of what method does: Returns projection definition at OGC WKT format,
     * read from the first line of the .prj file next to the image.
     * Parameters: nothing
     * Return Parameters:  projection is returned, null if it can't be read
     */
    public String getProjection() {
        String projection = null;

        try {
            int lastIndex = filename.lastIndexOf('.');
            String str = "";

            if (lastIndex < 0) {
                str = filename;
            }
            else {
                str = filename.substring(0, lastIndex);
            }

            BufferedReader br = new BufferedReader(new FileReader(str + ".prj"));
            projection = br.readLine();
            br.close();

            return projection;
        }
        catch (IOException e) {
        }

        return projection;
    }

    /**
     * Description of what method does: Returns raster width.
     * Parameters: nothing
     * Return Parameters:  width is returned
     */
    public int getWidth() {
        readHeader();

        return width;
    }

    /**
     * Description of what method does: Returns raster height.
     * Parameters: nothing
     * Return Parameters:  height is returned
     */
    public int getHeight() {
        readHeader();

        return height;
    }

    /**
     * Description of what method does: Reads header of image file if such header is supported.
     * Parameters: nothing
     * Return Parameters:  true is returned if success. false is returned, otherwise.
     */
    public boolean readHeader() {
        if (headerRead) {
            return true;
        }
        else if (nativeLibLoaded) {
            readHeader(filename);
            width = getSrcWidth();
            height = getSrcHeight();
            numBands = getSrcNumBands();
            headerRead = true;
            return true;
        }
        return false;
    }

    /**
     * Description of what method does: Returns RenderedImage object which is created by reading image body.
     * Parameters: nothing
     * Return Parameters:  RenderedImage image is returned, null on failure
     */
    public RenderedImage readImageBody() {
        if (!readHeader()) {
            return null;
        }
        if (image != null) {
            return image;
        }
        try {
            if (nativeLibLoaded) {
                byte[] image_data = new byte[width * height * numBands];
                readImageBody(filename, image_data);
                if (numBands == 3) {
                    BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < width; col++) {
                            bi.setRGB(col, row, 0xff000000 + ((image_data[3 * (col + row * width)] & 0xff) << 16)
                                    + ((image_data[3 * (col + row * width) + 1] & 0xff) << 8)
                                    + (image_data[3 * (col + row * width) + 2] & 0xff));
                        }
                    }
                    return new TiledImage(bi, false);
                }
                else {
                    BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
                    for (int row = 0; row < height; row++) {
                        for (int col = 0; col < width; col++) {
                            int val = image_data[col + row * width];
                            val = val & 255;
                            bi.setRGB(col, row, val << 16 | val << 8 | val);
                        }
                    }
                    return new TiledImage(bi, false);
                }
            }
        }
        catch (Throwable e) {
            System.out.println("Warning: MrSIDImageReader can't allocate memory for file:" + filename + " width="
                    + width + " height=" + height);
        }
        return null;
    }

    /**
     * Description of what method does: reads a MrSID image header. It is an internal method.
     * Parameters: s_filename input filename
     * @param s_filename
     */
    private native void readHeader(String s_filename);

    /**
     * Description of what method does: reads a MrSID image into data passed into the function. It is an internal method.
     * Parameters: s_filename input filename, data
     * @param s_filename
     * @param data
     */
    private native void readImageBody(String s_filename, byte[] data);

    /**
     * internal method used for reading MrSID image into data passed into the function.
     * Parameters: s_filename input filename,xOffset,yOffset,n_width,n_height,data
     * @param s_filename
     * @param xOffset
     * @param yOffset
     * @param n_width
     * @param n_height
     * @param data
     */
    private native void readTiledImageBody(String s_filename, int xOffset, int yOffset, int n_width, int n_height,
            byte[] data);

    /**
     * Description of what method does:returning Source image's width. It is an internal method.
     * Parameters: nothing
     * Return Parameters:returning Source image's width
     */
    private native int getSrcWidth();

    /**
     * Description of what method does:returning Source image's height. It is an internal method.
     * Parameters: nothing
     * Return Parameters:returning Source image's height
     */
    private native int getSrcHeight();

    /**
     * Description of what method does:returning Source image's bands. It is an internal method.
     * Parameters: nothing
     * Return Parameters:returning Source image's band
     */
    private native int getSrcNumBands();

} // class MrSIDImageReader
