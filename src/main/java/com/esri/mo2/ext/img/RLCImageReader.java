package com.esri.mo2.ext.img;

import com.esri.mo2.map.img.ImageReader;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StreamTokenizer;

import javax.media.jai.TiledImage;

/**
 * RLCImageReader class used to read the RLC (Intel type raster format).
 */
public class RLCImageReader implements ImageReader {

    /**
     * RLCImageReader constructor
     * Parameters: none
     */
    public RLCImageReader() {
        extensions = new String[1];
        worldFileExtensions = new String[1];
        extensions[0] = "rlc";
        worldFileExtensions[0] = "rcw";
    }

    /**
     * Returns the instance of RLCImageReader.
     * Parameters: none
     * Return Parameter: RLCImageReader instance is returned
     */
    public ImageReader createInstance() {
        return new RLCImageReader();
    }

    /**
     * Returns the list of supported file extensions.
     * Parameters: none
     * Return Parameter: list of supported file extensions is  returned.
     */
    public String[] getListOfExtension() {
        String[] s_res = { "rlc" };
        return s_res;
    }

    /**
     * Returns long description of reader.
     * Parameters: none
     * Return Parameter: reader description is  returned.
     */
    public String getDescription() {
        return "Support RLC (Intel type raster format).";
    }

    /**
     * Sets input filename.
     * Parameters: s_name input filename
     */
    public void setFilename(String s_name) {
        filename = s_name;
    }

    /**
     * Returns current filename.
     * Parameters: none
     * Return Parameter: file name is  returned.
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Returns AffineTransform. If world file is missing, returns "empty" affine transform object.
     * Parameters: none
     * Return Parameter: object of AffineTransform is  returned.
     */
    public AffineTransform getAffineTransform() {
        int i;
        String s_wtfn, s_ext;
        double[] d = new double[6];

        // check for world file
        int j;
        j = filename.lastIndexOf('.');
        if (j < 0) {
            return new AffineTransform(); // empty transform
        }
        s_wtfn = filename.substring(0, j);
        s_ext = filename.substring(j + 1);

        // try every world file extension registered for this image extension
        for (i = 0; i < extensions.length; i++) {
            if (extensions[i].compareToIgnoreCase(s_ext) != 0) {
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
                    b_flag = nt == StreamTokenizer.TT_NUMBER;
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
     * Returns projection definition at OGC WKT format, read from the first line of the .prj file next to the image.
     * Parameters: none
     * Return Parameter: projection definition is returned, null if it can't be read
     */
    public String getProjection() {
        try {
            int i = filename.lastIndexOf('.');
            String s;
            if (i >= 0) {
                String s_fn = filename.substring(0, i);
                s = s_fn + ".prj";
            }
            else {
                s = filename + ".prj";
            }

            BufferedReader br = new BufferedReader(new FileReader(s));
            String st = br.readLine();
            br.close();
            return st;
        }
        catch (IOException ioe) {
            return null;
        }
    }

    /**
     * Returns raster width.
     * Parameters: none
     * Return Parameter: width of raster is returned
     */
    public int getWidth() {
        readHeader();
        return width;
    }

    /**
     * Returns raster height.
     * Parameters: none
     * Return Parameter: height of raster is returned
     */
    public int getHeight() {
        readHeader();
        return height;
    }

    /**
     * Reads header of image file.
     * Parameters: none
     * Return Parameter: true is returned if the header was read, false otherwise.
     */
    public boolean readHeader() {
        if (headerRead) {
            return true;
        }
        try {
            RandomAccessFile imageFile = new RandomAccessFile(filename, "r");
            if (imageFile == null) {
                System.out.println("Warning: Can't read the RLC image file: " + filename);
                return false; // no data in file
            }

            height = imageFile.readUnsignedShort();
            width = imageFile.readUnsignedShort();
            imageFile.close();
            headerRead = true;
            return true;
        }
        catch (IOException ioe) {
            System.out.println("Error: Can't read the RLC image file header: " + filename);
        }
        catch (Throwable t) {
            System.out.println("Warning: Can't allocate memory for reading header of RLC file:" + filename);
        }
        return false;

    }

    /**
     * Reads image body of image file.
     * Parameters: none
     * Return Parameter: rendered image is returned, null on failure.
     */
    public RenderedImage readImageBody() {
        try {
            if (!readHeader()) {
                return null;
            }
            if (image != null) {
                return image;
            }

            BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
            RandomAccessFile imageFile = new RandomAccessFile(filename, "r");

            imageFile.skipBytes(headerOffset);

            int[] scanline = new int[width];
            int[] scanlineszero = new int[width];
            int i_whiteValue = -1;
            int i_zeroValue = 0;

            for (int i = 0; i < width; i++) {
                scanline[i] = i_whiteValue;
                scanlineszero[i] = i_zeroValue;
            }
            // each row holds a pair count followed by start/end pixel pairs,
            // measured from the right edge; pixels inside a pair are zero, the rest white
            for (int i = 0; i < height; i++) {
                int pairCount = imageFile.readUnsignedShort();
                if (pairCount == 0) {
                    bi.setRGB(0, i, width, 1, scanline, 0, 0);
                    continue;
                }
                int i_prev_end = 0;
                for (int k = 0; k < pairCount; k++) {
                    int i_startPixel = imageFile.readUnsignedShort();
                    if (i_startPixel < i_prev_end || i_startPixel > width) {
                        throw new IOException("Invalid RLC start pixel " + i_startPixel + " in row " + i);
                    }
                    bi.setRGB(width - i_startPixel, i, i_startPixel - i_prev_end, 1, scanline, 0, 0);
                    int i_endPixel = imageFile.readUnsignedShort();
                    if (i_endPixel < i_startPixel || i_endPixel > width) {
                        throw new IOException("Invalid RLC end pixel " + i_endPixel + " in row " + i);
                    }
                    bi.setRGB(width - i_endPixel, i, i_endPixel - i_startPixel, 1, scanlineszero, 0, 0);
                    i_prev_end = i_endPixel;
                }
                bi.setRGB(0, i, width - i_prev_end, 1, scanline, 0, 0);
            }
            imageFile.close();
            return new TiledImage(bi, false);
        }
        catch (IOException ioe) {
            System.out.println("Warning: RLCImageReader can't read the RLC image file: " + filename);
        }
        catch (Throwable t) {
            System.out.println("Warning: RLCImageReader can't allocate memory for file:" + filename + " width"
                    + width + " height=" + height);
        }
        return null;
    }

    private String filename;

    private boolean headerRead = false;

    // supported file extensions
    private String[] extensions;

    private String[] worldFileExtensions;

    // pixel dimensions
    private int width = 0;

    private int height = 0;

    private RenderedImage image = null;

    private int headerOffset = 4;

} // class RLCImageReader
