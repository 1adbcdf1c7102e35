/*
 * Builds small ERDAS IMAGINE and ENVI files byte by byte and checks that IMGImageReader decodes
 * every sample, handles raw and run-length blocks, refuses an unsupported version, an unsupported
 * pixel type or a missing ENVI header, and picks up world files and a .prj. imagine lays out the
 * nodes and block tables, runLength encodes each block, and assertPixels compares the decoded
 * raster with value for every pixel and band. assertPixels runs on readers that never had
 * readHeader called, so width, height and readImageBody must work on their own.
 */
package com.esri.mo2.ext.img;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.AffineTransform;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IMGImageReaderTest {

    @TempDir
    Path dir;

    static final int W = 20, H = 17;

    /** Sample b of pixel (x, y): runs of three equal values along a row. */
    static int value(int x, int y, int b) {
        // Worked example: value(5, 2, 1) = 1 + 8 + 60 = 69, and x = 3, 4, 5 all give x / 3 = 1, so
        // blocks hold runs that the encoder can shorten. Within 20 x 17 pixels and 3 bands the
        // largest value is 6 + 64 + 120 = 190, so the mask never wraps here.
        return (x / 3 + 4 * y + 60 * b) & 0xff;
    }

    IMGImageReader reader(String name, byte[] content) throws Exception {
        Files.write(dir.resolve(name), content);
        IMGImageReader reader = (IMGImageReader) new IMGImageReader().createInstance();
        reader.setFilename(dir.resolve(name).toString());
        return reader;
    }

    /**
     * Each node is 124 bytes: next, two zero ints, child, data offset, a zero int, a zeroed
     * 64-byte name, the type padded to 32 bytes, and a trailing zero int.
     */
    static void node(ByteBuffer b, int at, int next, int child, int data, String type) {
        b.position(at).putInt(next).putInt(0).putInt(0).putInt(child).putInt(data).putInt(0).put(new byte[64])
                .put(Arrays.copyOf(type.getBytes(), 32)).putInt(0);
    }

    /**
     * Writes an ERDAS IMAGINE file of W x H pixels in 16 x 16 blocks, so the right and bottom blocks
     * are cut off: the header tag, the file record, a root node, and for each layer an Eimg_Layer
     * node with an Edms_State child that lists the layer's blocks.
     */
    static byte[] imagine(int version, int pixelType, int layers, boolean runLength) {
        int bw = 16, bh = 16, blocks = 2 * 2;
        ByteBuffer b = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
        // The tag is 16 bytes, so the file record starts at 20: version, a zero int, the root
        // offset 38, the short 128 and a zero int, which ends exactly at 38.
        b.put("EHFA_HEADER_TAG\0".getBytes()).putInt(20).putInt(version).putInt(0).putInt(38).putShort((short) 128)
                .putInt(0);
        node(b, 38, 0, 162, 0, "root");
        int data = 38 + 124 * (1 + 2 * layers); // the nodes come first, then their data
        for (int l = 0; l < layers; l++) {
            // Each layer takes two consecutive 124-byte nodes, its Eimg_Layer and the Edms_State
            // child right after it, hence the stride of 248 starting from 162 = 38 + 124.
            int layer = 162 + 248 * l;
            node(b, layer, l + 1 < layers ? layer + 248 : 0, layer + 124, data, "Eimg_Layer");
            // Layer data is 20 bytes (width, height, a zero short, the pixel type, block width and
            // block height), so the Edms_State data follows at data + 20.
            b.position(data).putInt(W).putInt(H).putShort((short) 0).putShort((short) pixelType).putInt(bw).putInt(bh);
            node(b, layer + 124, 0, 0, data + 20, "Edms_State");
            int info = data + 20 + 22;
            // The Edms_State data is 22 bytes (block count, 1, 0, a zero short, the count again
            // and the table offset), so the 14-byte block entries start at info.
            b.position(data + 20).putInt(blocks).putInt(1).putInt(0).putShort((short) 0).putInt(blocks).putInt(info);
            int block = info + 14 * blocks;
            for (int k = 0; k < blocks; k++) {
                byte[] tile = new byte[bw * bh];
                for (int i = 0; i < tile.length; i++) {
                    // Block k sits in column k % 2 and row k / 2, and pixels past W or H are
                    // padded with 0; for k = 3 and i = 4, x = 16 + 4 = 20 is outside, so that byte
                    // is 0.
                    int x = k % 2 * bw + i % bw, y = k / 2 * bh + i / bw;
                    tile[i] = (byte) (x < W && y < H ? value(x, y, l) : 0);
                }
                byte[] encoded = runLength ? runLength(tile) : tile;
                // Each 14-byte entry holds a zero short, the block's offset and encoded length, a
                // short 1, then 1 for a run-length block or 0 for a raw one.
                b.position(info + 14 * k).putShort((short) 0).putInt(block).putInt(encoded.length).putShort((short) 1)
                        .putShort((short) (runLength ? 1 : 0));
                b.position(block).put(encoded);
                block += encoded.length;
            }
            data = block;
        }
        return Arrays.copyOf(b.array(), data);
    }

    /** Run-length block: minimum 0, segment count, data offset, 8 bits, the run lengths, then one value a run. */
    static byte[] runLength(byte[] tile) {
        ByteArrayOutputStream lengths = new ByteArrayOutputStream(), values = new ByteArrayOutputStream();
        int segments = 0;
        for (int i = 0; i < tile.length; segments++) {
            int run = 1;
            while (i + run < tile.length && tile[i + run] == tile[i]) {
                run++;
            }
            // Tile k = 3 of layer 0 starts 69, 69, 70, 70 and then has 252 zeros, which are
            // written as 0x40 followed by 0xFC.
            if (run > 63) { // a longer run takes a second byte
                lengths.write(0x40 | run >> 8);
            }
            lengths.write(run & 0xff);
            values.write(tile[i]);
            i += run;
        }
        ByteBuffer b = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
        // The header's data offset places the one-value-per-run list right after the run lengths,
        // at 13 + lengths.size().
        b.putInt(0).putInt(segments).putInt(13 + lengths.size()).put((byte) 8);
        lengths.writeBytes(values.toByteArray());
        return ByteBuffer.allocate(13 + lengths.size()).put(b.array()).put(lengths.toByteArray()).array();
    }

    static void assertPixels(IMGImageReader reader, int bands) {
        assertEquals(W, reader.getWidth());
        assertEquals(H, reader.getHeight());
        Raster raster = reader.readImageBody().getData();
        assertEquals(bands, raster.getNumBands());
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                for (int b = 0; b < bands; b++) {
                    assertEquals(value(x, y, b), raster.getSample(x, y, b), x + "," + y + "," + b);
                }
            }
        }
    }

    @Test
    void imagineRawBlocks() throws Exception {
        assertPixels(reader("one.img", imagine(1, 3, 1, false)), 1);
        assertPixels(reader("three.img", imagine(1, 3, 3, false)), 3);
    }

    @Test
    void imagineRunLengthBlocks() throws Exception {
        assertPixels(reader("one.img", imagine(1, 3, 1, true)), 1);
        assertPixels(reader("three.img", imagine(1, 3, 3, true)), 3);
    }

    @Test
    void imagineOtherVersionOrBitDepthIsRefused() throws Exception {
        // Version 2 in the file record fails readHeader, while pixel type 5 passes the header and
        // only readImageBody returns null.
        assertFalse(reader("v2.img", imagine(2, 3, 1, false)).readHeader());
        IMGImageReader reader = reader("u16.img", imagine(1, 5, 1, false));
        assertTrue(reader.readHeader());
        assertNull(reader.readImageBody());
    }

    /** Writes an ENVI image of W x H pixels and its header; band b of each pixel holds value(x, y, b). */
    IMGImageReader envi(int bands, String interleave) throws Exception {
        byte[] data = new byte[W * H * bands];
        int i = 0;
        // The interleave name drives the loop guards: the row loop runs for every layout except
        // bsq, then bil writes band by band within a row and bip pixel by pixel; bsq writes whole
        // bands in the last loop.
        for (int y = 0; y < H && !interleave.equals("bsq"); y++) {
            for (int b = 0; b < bands && interleave.equals("bil"); b++) {
                for (int x = 0; x < W; x++) {
                    data[i++] = (byte) value(x, y, b);
                }
            }
            for (int x = 0; x < W && interleave.equals("bip"); x++) {
                for (int b = 0; b < bands; b++) {
                    data[i++] = (byte) value(x, y, b);
                }
            }
        }
        for (int b = 0; b < bands && interleave.equals("bsq"); b++) {
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    data[i++] = (byte) value(x, y, b);
                }
            }
        }
        // The lines key keeps extra spaces before "=", and the header shares its base name with
        // the data file.
        Files.writeString(dir.resolve(interleave + bands + ".hdr"), "ENVI\ndescription = {test}\nsamples = " + W
                + "\nlines   = " + H + "\nbands = " + bands + "\nheader offset = 0\ninterleave = " + interleave + "\n");
        return reader(interleave + bands + ".img", data);
    }

    @Test
    void enviOneBandAndThreeBandsInEachInterleave() throws Exception {
        assertPixels(envi(1, "bsq"), 1);
        for (String interleave : new String[] { "bsq", "bil", "bip" }) {
            assertPixels(envi(3, interleave), 3);
        }
    }

    @Test
    void enviWithoutHeaderIsRefused() throws Exception {
        assertFalse(reader("nohdr.img", new byte[W * H]).readHeader());
    }

    @Test
    void worldFilesAndPrj() throws Exception {
        IMGImageReader reader = reader("a.img", imagine(1, 3, 1, false));
        // With no world file the result is the identity; the transform is read again on each call,
        // so files written later still take effect.
        assertEquals(new AffineTransform(), reader.getAffineTransform());
        Files.writeString(dir.resolve("a.igw"), "10 0 0 -10 505 995");
        // The world file gives the centre of the first pixel, and the reader moves half a pixel to
        // its corner: 505 - 10 / 2 = 500 and 995 + 10 / 2 = 1000.
        assertEquals(new AffineTransform(10, 0, 0, -10, 500, 1000), reader.getAffineTransform());
        Files.writeString(dir.resolve("a.imgw"), "20 0 0 -20 510 990");
        // Once both files exist, .imgw wins over .igw: 510 - 20 / 2 = 500 and 990 + 20 / 2 = 1000.
        assertEquals(new AffineTransform(20, 0, 0, -20, 500, 1000), reader.getAffineTransform());
        assertNull(reader.getProjection());
        Files.writeString(dir.resolve("a.prj"), "PROJCS[\"x\"]\n");
        assertEquals("PROJCS[\"x\"]", reader.getProjection());
        assertEquals(0, RLCImageReaderTest.openHandles(dir.resolve("a.prj")));
    }
}
