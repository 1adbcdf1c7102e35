/*
 * Checks JAIImageReader against files written by ImageIO: decoding for each listed format and
 * extension, world files, .prj files, failure cases, and GeoTIFF keys turned into a WKT projection
 * string. sample supplies the pixels and reader makes a fresh instance for each file name. geoTiff
 * and keys write the georeference that projection reads back through readHeader and getProjection.
 * The GeoTIFF tests compare whole WKT strings, so any change in the spelling, order or number
 * formatting of the generated text breaks them.
 */
package com.esri.mo2.ext.img;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JAIImageReaderTest {

    @TempDir
    Path dir;

    static BufferedImage sample() {
        BufferedImage image = new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 5; x++) {
                // Red is 60x, green 100y and blue 200, so every pixel of the 5 x 3 image differs;
                // pixel (4, 2) is 240, 200, 200.
                image.setRGB(x, y, (x * 60) << 16 | (y * 100) << 8 | 200);
            }
        }
        return image;
    }

    JAIImageReader reader(String name) {
        JAIImageReader reader = (JAIImageReader) new JAIImageReader().createInstance();
        reader.setFilename(dir.resolve(name).toString());
        return reader;
    }

    @Test
    void decodesEachFormat() throws Exception {
        BufferedImage source = sample();
        // Pairs of ImageIO format name and file extension; readHeader must accept every one of
        // these extensions.
        String[][] files = { { "png", "png" }, { "tiff", "tif" }, { "tiff", "tiff" }, { "bmp", "bmp" },
                { "bmp", "dib" }, { "gif", "gif" }, { "jpeg", "jpg" }, { "jpeg", "jpeg" } };
        for (String[] file : files) {
            ImageIO.write(source, file[0], dir.resolve("a." + file[1]).toFile());
            JAIImageReader reader = reader("a." + file[1]);
            assertTrue(reader.readHeader(), file[1]);
            assertEquals(5, reader.getWidth());
            assertEquals(3, reader.getHeight());
            assertNull(reader.getProjection(), file[1]);
            RenderedImage image = reader.readImageBody();
            if (!file[0].equals("jpeg") && !file[0].equals("gif")) { // both lossy for this image
                for (int x = 0; x < 5; x++) {
                    // For the lossless formats only row 2 is compared, pixel by pixel.
                    assertEquals(source.getRGB(x, 2), ((BufferedImage) image).getRGB(x, 2), file[1]);
                }
            }
        }
        // reading leaves the image writable
        assertTrue(Files.getPosixFilePermissions(dir.resolve("a.png")).contains(PosixFilePermission.OWNER_WRITE));
    }

    @Test
    void worldFileGivesTheCornerOfTheFirstPixel() throws Exception {
        ImageIO.write(sample(), "png", dir.resolve("a.png").toFile());
        Files.writeString(dir.resolve("a.pngw"), "4\n0\n0\n-4\n100\n500\n");
        // The world file gives the centre of the first pixel, shifted half a pixel to its corner:
        // 100 - 4 / 2 = 98 and 500 + 4 / 2 = 502. The numbers may be separated by newlines or by
        // spaces.
        assertEquals(new AffineTransform(4, 0, 0, -4, 98, 502), reader("a.png").getAffineTransform());
        // pgw comes before pngw
        Files.writeString(dir.resolve("a.pgw"), "2 0 0 -2 1000 5000");
        // Once .pgw exists it is the one read: 1000 - 2 / 2 = 999 and 5000 + 2 / 2 = 5001.
        assertEquals(new AffineTransform(2, 0, 0, -2, 999, 5001), reader("a.png").getAffineTransform());
        // fewer than six numbers give the identity
        Files.writeString(dir.resolve("a.pgw"), "2 0 0 -2 x");
        assertEquals(new AffineTransform(), reader("a.png").getAffineTransform());
    }

    @Test
    void prjFirstLineIsTheProjection() throws Exception {
        ImageIO.write(sample(), "png", dir.resolve("a.png").toFile());
        Files.writeString(dir.resolve("a.prj"), "GEOGCS[\"GCS_WGS_1984\"]\nsecond line\n");
        // Only the first line is kept, without its line break.
        assertEquals("GEOGCS[\"GCS_WGS_1984\"]", reader("a.png").getProjection());
    }

    @Test
    void missingOrUnknownFileReadsNothing() throws Exception {
        JAIImageReader reader = reader("missing.png");
        assertFalse(reader.readHeader());
        assertEquals(0, reader.getWidth());
        assertNull(reader.readImageBody());
        ImageIO.write(sample(), "png", dir.resolve("a.xyz").toFile());
        // A valid PNG under an extension outside the reader's list is still refused.
        assertFalse(reader("a.xyz").readHeader());
    }

    /** Writes a GeoTIFF: the key directory, the double and ASCII parameters, and, when given, the model tags. */
    static void geoTiff(File file, char[] keys, double[] doubles, String ascii, double[] scale, double[] tiepoint)
            throws Exception {
        BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_BYTE_GRAY);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        TIFFDirectory tiff = TIFFDirectory.createFromMetadata(
                writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), writer.getDefaultWriteParam()));
        GeoTIFFTagSet tags = GeoTIFFTagSet.getInstance();
        // As in the GeoTIFF standard, tag 34735 holds the key directory as shorts, 34736 the
        // double parameters and 34737 the ASCII parameters, while 33550 and 33922 are the
        // pixel-scale and tiepoint tags.
        tiff.addTIFFField(new TIFFField(tags.getTag(34735), TIFFTag.TIFF_SHORT, keys.length, keys));
        tiff.addTIFFField(new TIFFField(tags.getTag(34736), TIFFTag.TIFF_DOUBLE, doubles.length, doubles));
        tiff.addTIFFField(new TIFFField(tags.getTag(34737), TIFFTag.TIFF_ASCII, 1, new String[] { ascii }));
        if (scale != null) {
            tiff.addTIFFField(new TIFFField(tags.getTag(33550), TIFFTag.TIFF_DOUBLE, 3, scale));
            tiff.addTIFFField(new TIFFField(tags.getTag(33922), TIFFTag.TIFF_DOUBLE, 6, tiepoint));
        }
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.write(new IIOImage(image, null, tiff.getAsMetadata()));
        }
    }

    /**
     * The directory opens with four shorts (1, 1, 0 and the number of keys), followed by four
     * shorts per key: id, location, count and value. keys(1024, 0, 1, 1, 3072, 0, 1, 32633) gives
     * 1, 1, 0, 2 and then the eight entries.
     */
    static char[] keys(int... entries) {
        char[] keys = new char[4 + entries.length];
        keys[0] = keys[1] = 1;
        keys[3] = (char) (entries.length / 4);
        for (int i = 0; i < entries.length; i++) {
            keys[4 + i] = (char) entries[i];
        }
        return keys;
    }

    String projection(char[] keys, double[] doubles, String ascii) throws Exception {
        geoTiff(dir.resolve("g.tif").toFile(), keys, doubles, ascii, null, null);
        JAIImageReader reader = reader("g.tif");
        assertTrue(reader.readHeader());
        return reader.getProjection();
    }

    static final String WGS84 = "GEOGCS[\"GCS_WGS_84\",DATUM[\"D_World_Geodetic_System_1984\",SPHEROID[\"WGS_84\","
            + "6378137.0,298.257223563]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.017453292519943278]]";

    @Test
    void projectedSystemByCodeAndTransformFromModelTags() throws Exception {
        // Two keys are set, model type 1 and projected system code 32633; none of them refers to
        // the doubles or the "|" string.
        geoTiff(dir.resolve("u.tif").toFile(), keys(1024, 0, 1, 1, 3072, 0, 1, 32633), new double[] { 0 }, "|",
                new double[] { 30, 30, 0 }, new double[] { 0, 0, 0, 400000, 5200000, 0 });
        JAIImageReader reader = reader("u.tif");
        // The tiepoint maps raster point (0, 0) straight to 400000, 5200000 with no half-pixel
        // shift, and the y scale is negated; no readHeader call is needed first.
        assertEquals(new AffineTransform(30, 0, 0, -30, 400000, 5200000), reader.getAffineTransform());
        assertTrue(Files.getPosixFilePermissions(dir.resolve("u.tif")).contains(PosixFilePermission.OWNER_WRITE));
        assertTrue(reader.readHeader());
        // Zone 33 gives central meridian 6 * 33 - 183 = 15, which the WKT repeats as
        // Longitude_Of_Origin.
        assertEquals("PROJCS[\"WGS_84_UTM_zone_33N\"," + WGS84 + ",PROJECTION[\"Transverse_Mercator\"],"
                + "PARAMETER[\"Latitude_Of_Origin\",0.0],PARAMETER[\"Central_Meridian\",15.0],"
                + "PARAMETER[\"Longitude_Of_Origin\",15.0],PARAMETER[\"Scale_Factor\",0.9996],"
                + "PARAMETER[\"False_Easting\",500000.0],PARAMETER[\"False_Northing\",0.0],UNIT[\"Metre\",1.0]]",
                reader.getProjection());
    }

    @Test
    void geographicSystemByCode() throws Exception {
        assertEquals(WGS84, projection(keys(1024, 0, 1, 2, 2048, 0, 1, 4326), new double[] { 0 }, "|"));
        // Clarke 1866 has a semi-minor axis and no inverse flattening
        assertTrue(projection(keys(1024, 0, 1, 2, 2048, 0, 1, 4267), new double[] { 0 }, "|")
                .contains("SPHEROID[\"Clarke_1866\",6378206.4,294.97869821"));
    }

    @Test
    void userDefinedProjectionOnUserDefinedEllipsoid() throws Exception {
        double[] doubles = { 6378000, 303.714, 6357000, 9, 1000 };
        // Entries whose location is 34737 or 34736 point into the ASCII string or the doubles:
        // 2049 takes 7 characters from offset 0, "My GCS|", whose space becomes an underscore in
        // GCS_My_GCS, and 2057 takes doubles[0] = 6378000 as the first spheroid value.
        int[] common = { 1024, 0, 1, 1, 2048, 0, 1, 32767, 2049, 34737, 7, 0, 2050, 0, 1, 32767, 2056, 0, 1, 32767,
                2057, 34736, 1, 0 };
        // In the tail, 3080 and 3082 take doubles[3] = 9 and doubles[4] = 1000, which come back as
        // Central_Meridian and False_Easting, and 3075 with value 1 gives Transverse_Mercator.
        int[] tail = { 3072, 0, 1, 32767, 3074, 0, 1, 32767, 3075, 0, 1, 1, 3080, 34736, 1, 3, 3082, 34736, 1, 4 };
        // This first variant adds 2059 pointing at doubles[1] = 303.714, which appears unchanged
        // as the inverse flattening.
        String wkt = projection(keys(Stream.of(common, new int[] { 2059, 34736, 1, 1 }, tail)
                .flatMapToInt(IntStream::of).toArray()), doubles, "My GCS|");
        assertEquals("PROJCS[\"User_Defined\",GEOGCS[\"GCS_My_GCS\",DATUM[\"D_My_GCS\",SPHEROID[\"My_GCS\","
                + "6378000.0,303.714]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.017453292519943278]],"
                + "PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"Central_Meridian\",9.0],"
                + "PARAMETER[\"Longitude_Of_Origin\",9.0],PARAMETER[\"False_Easting\",1000.0],UNIT[\"Metre\",1.0]]",
                wkt);
        // the semi-minor axis gives the inverse flattening a / (a - b)
        wkt = projection(keys(Stream.of(common, new int[] { 2058, 34736, 1, 2 }, tail)
                .flatMapToInt(IntStream::of).toArray()), doubles, "My GCS|");
        // Worked: 6378000 / (6378000 - 6357000) = 6378000 / 21000 = 303.7142857142857.
        assertTrue(wkt.contains("SPHEROID[\"My_GCS\",6378000.0,303.7142857142857]"), wkt);
    }

    @Test
    void codeMissingFromTheTablesIsIndefined() throws Exception {
        // Code 32000 matches no table entry, so Indefined is appended to User_Defined; geographic
        // code 4001 likewise yields GCS_Indefined.
        String wkt = projection(keys(1024, 0, 1, 1, 3072, 0, 1, 32000), new double[] { 0 }, "|");
        assertTrue(wkt.startsWith("PROJCS[\"User_DefinedIndefined\","), wkt);
        wkt = projection(keys(1024, 0, 1, 2, 2048, 0, 1, 4001), new double[] { 0 }, "|");
        assertTrue(wkt.startsWith("GEOGCS[\"GCS_Indefined\""), wkt);
    }
}
