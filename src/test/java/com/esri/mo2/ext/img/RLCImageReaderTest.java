/*
 * Checks RLCImageReader on a hand-written 8 x 3 file: decoding of runs from the right edge, the
 * .rcw world file, the .prj, and that the .prj is closed after reading. A run out of range and a
 * missing file give no image, no projection and an identity transform.
 */
package com.esri.mo2.ext.img;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.AffineTransform;
import java.awt.image.Raster;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RLCImageReaderTest {

    @TempDir
    Path dir;

    /** Writes an RLC file of 8 x 3 pixels: row 0 white, row 1 black from 2 to 5 and row 2 from 0 to 1 and 4 to lastEnd, measured from the right. */
    RLCImageReader write(int lastEnd) throws Exception {
        String name = dir.resolve("a.rlc").toString();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(name))) {
            // DataOutputStream writes big-endian shorts: 3 and 8 give the height and width, then
            // each row has its pair count followed by start-end pairs, with none for row 0, one
            // for row 1 and two for row 2.
            int[] shorts = { 3, 8, 0, 1, 2, 5, 2, 0, 1, 4, lastEnd };
            for (int s : shorts) {
                out.writeShort(s);
            }
        }
        RLCImageReader reader = (RLCImageReader) new RLCImageReader().createInstance();
        reader.setFilename(name);
        return reader;
    }

    /** Counts this process's open file handles on the file, through Linux's /proc/self/fd. */
    static long openHandles(Path file) throws IOException {
        // The links in /proc/self/fd name real paths, so the file is compared in its real form.
        Path target = file.toRealPath();
        try (Stream<Path> handles = Files.list(Paths.get("/proc/self/fd"))) {
            return handles.filter(handle -> {
                try {
                    // A handle that closes between listing and reading its link counts as no
                    // match.
                    return Files.readSymbolicLink(handle).equals(target);
                } catch (IOException closedMeanwhile) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    void decodesRunsFromTheRightEdgeWithWorldFileAndPrj() throws Exception {
        RLCImageReader reader = write(8);
        Files.writeString(dir.resolve("a.rcw"), "1.5\n0\n0\n-1.5\n10\n20\n");
        Files.writeString(dir.resolve("a.prj"), "PROJCS[\"x\"]\n");
        assertTrue(reader.readHeader());
        assertEquals(8, reader.getWidth());
        assertEquals(3, reader.getHeight());
        Raster raster = reader.readImageBody().getData();
        // A pair (s, e) sets 0 for x from 8 - e to 8 - s - 1, so (2, 5) covers 3 to 5, (0, 1)
        // covers 7 and (4, 8) covers 0 to 3; 1 is the background.
        String[] rows = { "11111111", "11100011", "00001110" };
        for (int y = 0; y < 3; y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < 8; x++) {
                row.append(raster.getSample(x, y, 0));
            }
            assertEquals(rows[y], row.toString());
        }
        // The transform is moved half a pixel to the corner: 10 - 1.5 / 2 = 9.25 and 20 + 1.5 / 2
        // = 20.75.
        assertEquals(new AffineTransform(1.5, 0, 0, -1.5, 9.25, 20.75), reader.getAffineTransform());
        assertEquals("PROJCS[\"x\"]", reader.getProjection());
        assertEquals(0, openHandles(dir.resolve("a.prj")));
    }

    @Test
    void pairOutOfRangeOrMissingFileReadsNothing() throws Exception {
        // lastEnd 9 would reach x = 8 - 9 = -1, left of the image, so the body is null.
        assertNull(write(9).readImageBody());
        RLCImageReader missing = new RLCImageReader();
        missing.setFilename(dir.resolve("missing.rlc").toString());
        assertFalse(missing.readHeader());
        assertNull(missing.readImageBody());
        assertNull(missing.getProjection());
        assertEquals(new AffineTransform(), missing.getAffineTransform());
    }
}
