/*
 * Encodes images through PNGImageWriter into memory and decodes them back with ImageIO to check
 * the color model that each ColorType attribute produces. export sets the attribute only when one
 * is given, so null shows the writer's default.
 */
package com.esri.mo2.ext.img;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class PNGImageWriterTest {

    static BufferedImage export(String colorType, BufferedImage source) throws Exception {
        PNGImageWriter writer = (PNGImageWriter) new PNGImageWriter().createInstance();
        if (colorType != null) {
            writer.setAttribute("ColorType", colorType);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.exportImage(out, source);
        return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    void writesEachColorType() throws Exception {
        BufferedImage rgb = JAIImageReaderTest.sample();
        BufferedImage gray = export("8BitGray", rgb);
        assertEquals(1, gray.getColorModel().getNumComponents());
        assertFalse(gray.getColorModel() instanceof IndexColorModel);
        // The lowercase spelling still produces a palette image.
        BufferedImage palette = export("8bitcolor", rgb);
        assertTrue(palette.getColorModel() instanceof IndexColorModel);
        BufferedImage trueColor = export("24BitTrueColor", rgb);
        assertEquals(3, trueColor.getColorModel().getNumComponents());
        // True color keeps pixels exactly, so (4, 2) is 240, 200, 200 both in and out.
        assertEquals(rgb.getRGB(4, 2), trueColor.getRGB(4, 2));
        assertEquals(5, trueColor.getWidth());
        assertEquals(3, trueColor.getHeight());
    }

    @Test
    void asSourceKeepsTheSourceColorType() throws Exception {
        BufferedImage source = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY);
        source.getRaster().setSample(2, 1, 0, 77);
        // With no attribute a gray source stays one band and keeps its sample of 77 exactly, just
        // as AsSource keeps an RGB source at three components.
        BufferedImage gray = export(null, source);
        assertEquals(1, gray.getColorModel().getNumComponents());
        assertEquals(77, gray.getRaster().getSample(2, 1, 0));
        BufferedImage rgb = export("AsSource", JAIImageReaderTest.sample());
        assertEquals(3, rgb.getColorModel().getNumComponents());
    }
}
