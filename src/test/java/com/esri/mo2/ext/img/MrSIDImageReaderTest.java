/*
 * Checks MrSIDImageReader on a 3 x 2 binary PGM or PPM file named .sid: its size, every decoded
 * sample, the world files and .prj it consults, and that unreadable content yields width 0 and no
 * image. write both creates the file and returns a fresh reader set to it, without calling
 * readHeader.
 */
package com.esri.mo2.ext.img;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MrSIDImageReaderTest {

    @TempDir
    Path dir;

    /** Writes a 3 x 2 image as PGM (1 band) or PPM (3 bands) named .sid; sample b of pixel i is 10 * i + b. */
    MrSIDImageReader write(int bands) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(((bands == 1 ? "P5" : "P6") + "\n# stand-in\n3 2\n255\n").getBytes());
        for (int i = 0; i < 6; i++) {
            for (int b = 0; b < bands; b++) {
                // Samples are interleaved per pixel, so pixel 5, band 2 holds 52.
                out.write(10 * i + b);
            }
        }
        Files.write(dir.resolve("a.sid"), out.toByteArray());
        MrSIDImageReader reader = (MrSIDImageReader) new MrSIDImageReader().createInstance();
        reader.setFilename(dir.resolve("a.sid").toString());
        return reader;
    }

    @Test
    void decodesThreeAndOneBand() throws Exception {
        for (int bands : new int[] { 3, 1 }) {
            MrSIDImageReader reader = write(bands);
            assertTrue(reader.readHeader());
            assertEquals(3, reader.getWidth());
            assertEquals(2, reader.getHeight());
            BufferedImage image = (BufferedImage) reader.readImageBody();
            assertEquals(bands, image.getRaster().getNumBands());
            for (int i = 0; i < 6; i++) {
                int rgb = image.getRGB(i % 3, i / 3);
                for (int b = 0; b < bands; b++) {
                    // a gray sample is stored in linear gray, so it comes back within a few levels
                    assertEquals(10 * i + b, rgb >> (16 - 8 * b) & 0xff, bands == 1 ? 6 : 0);
                }
            }
        }
    }

    @Test
    void worldFilesAndPrj() throws Exception {
        MrSIDImageReader reader = write(1);
        Files.writeString(dir.resolve("a.sidw"), "2 0 0 -2 101 201");
        assertEquals(new AffineTransform(2, 0, 0, -2, 100, 202), reader.getAffineTransform());
        Files.writeString(dir.resolve("a.sdw"), "4 0 0 -4 102 202");
        // Once both files exist, .sdw wins over .sidw: 102 - 4 / 2 = 100 and 202 + 4 / 2 = 204.
        assertEquals(new AffineTransform(4, 0, 0, -4, 100, 204), reader.getAffineTransform());
        Files.writeString(dir.resolve("a.prj"), "GEOGCS[\"x\"]");
        assertEquals("GEOGCS[\"x\"]", reader.getProjection());
    }

    @Test
    void unreadableFileGivesNoImage() throws Exception {
        Files.writeString(dir.resolve("b.sid"), "not an image");
        // The reader is built directly rather than through createInstance, and getWidth without
        // readHeader returns 0 for text content.
        MrSIDImageReader reader = new MrSIDImageReader();
        reader.setFilename(dir.resolve("b.sid").toString());
        assertEquals(0, reader.getWidth());
        assertNull(reader.readImageBody());
    }
}
