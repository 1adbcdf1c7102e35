package com.esri.mo2.ext.img;

import com.esri.mo2.map.img.ImageWriter;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.PNGEncodeParam;
import com.sun.media.jai.codecimpl.PNGImageEncoder;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * PNGImageWriter supports the PNG(Portable Network Graphics) Image format exportation.
 */

public class PNGImageWriter implements ImageWriter {

    /**
     * Constructor for PNGImageWriter object
     * Parameters: none
     */
    public PNGImageWriter() {
        attributes.put("ColorType", "AsSource");
    }

    /**
     * Method to create the instance of PNGImageWriter
     * Parameters: none
     * Return Parameters: instance of the class
     */
    public ImageWriter createInstance() {
        return new PNGImageWriter();
    }

    /**
     * Description of what method does:Exports the image to the output stream,
     *     encoded according to the ColorType attribute. The stream is closed afterwards.
     * Parameters: o_file output stream
     *             image_rendered image to export
     * Return Parameters: nothing
     * @param o_file
     * @param image_rendered
     */
    public void exportImage(OutputStream o_file, BufferedImage image_rendered) {
        String s_attr = (String) attributes.get("ColorType");
        if (s_attr.compareToIgnoreCase("8BitGray") == 0) {
            BufferedImage bi_gs = new BufferedImage(image_rendered.getWidth(), image_rendered.getHeight(),
                    BufferedImage.TYPE_BYTE_GRAY);
            bi_gs.getGraphics().drawImage(image_rendered, 0, 0, null);
            bi_gs.flush();
            try {
                PNGEncodeParam pngEncodeParam = new PNGEncodeParam.Gray();
                ImageEncoder pngEncoder = new PNGImageEncoder(o_file, pngEncodeParam);
                pngEncoder.encode(bi_gs);
                pngEncoder.getOutputStream().flush();
                pngEncoder.getOutputStream().close();
                image_rendered.flush();
                return;
            }
            catch (IOException ioe) {
                System.out.println("Warning: PNGImageWriter can't encode 8BitGray file.");
                return;
            }
        }
        if (s_attr.compareToIgnoreCase("8BitColor") == 0) {
            BufferedImage bi_pal = new BufferedImage(image_rendered.getWidth(), image_rendered.getHeight(),
                    BufferedImage.TYPE_BYTE_INDEXED);
            bi_pal.getGraphics().drawImage(image_rendered, 0, 0, null);
            bi_pal.flush();
            try {
                PNGEncodeParam pngEncodeParam = new PNGEncodeParam.Palette();
                ImageEncoder pngEncoder = new PNGImageEncoder(o_file, pngEncodeParam);
                pngEncoder.encode(bi_pal);
                pngEncoder.getOutputStream().flush();
                pngEncoder.getOutputStream().close();
                image_rendered.flush();
                return;
            }
            catch (IOException ioe) {
                System.out.println("Warning: PNGImageWriter can't encode 8BitColor file.");
                return;
            }
        }
        if (s_attr.compareToIgnoreCase("24BitTrueColor") == 0) {
            BufferedImage bi_color = new BufferedImage(image_rendered.getWidth(), image_rendered.getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            bi_color.getGraphics().drawImage(image_rendered, 0, 0, null);
            bi_color.flush();
            try {
                PNGEncodeParam pngEncodeParam = new PNGEncodeParam.RGB();
                ImageEncoder pngEncoder = new PNGImageEncoder(o_file, pngEncodeParam);
                pngEncoder.encode(bi_color);
                pngEncoder.getOutputStream().flush();
                pngEncoder.getOutputStream().close();
                image_rendered.flush();
                return;
            }
            catch (IOException ioe) {
                System.out.println("Warning: PNGImageWriter can't encode 24BitTrueColor file.");
                return;
            }
        }
        try {
            PNGEncodeParam pngEncodeParam = PNGEncodeParam.getDefaultEncodeParam(image_rendered);
            ImageEncoder pngEncoder = new PNGImageEncoder(o_file, pngEncodeParam);
            pngEncoder.encode(image_rendered);
            pngEncoder.getOutputStream().flush();
            pngEncoder.getOutputStream().close();
            image_rendered.flush();
        }
        catch (IOException ioe) {
            System.out.println("Warning: PNGImageWriter can't encode file.");
        }
    }

    /**
     * Description of what method does: Returns the list of supported extension
     * Parameters: nothing
     * Return Parameters: list of supported extension is returned
     */
    public String[] getListOfExtension() {
        return extensions;
    }

    /**
     * Description of what method does: Returns the long description of writer
     * Parameters: nothing
     * Return Parameters: description is returned
     */
    public String getDescription() {
        return "PNG Portable Network Graphics Interchange Format.";
    }

    /**
     * Description of what method does: Sets specified attribute.
     * Parameters: s_name name of the attribute,val value of the attribute
     * Return Parameters: nothing
     * @param s_name
     * @param val
     */
    public void setAttribute(String s_name, String val) {
        attributes.put(s_name, val);
    }

    /**
     * Description of what method does: Returns list of attributes. List is represented by java.util.Hashtable of (Attribute):(Value) elements.
     * Parameters: nothing
     * Return Parameters: list of attributes is returned
     */
    public java.util.Hashtable getListAttributes() {
        return attributes;
    }

    // supported file extensions
    private String[] extensions = { "png" };

    // list of supported attributes
    private Hashtable attributes = new Hashtable();

} // class PNGImageWriter
