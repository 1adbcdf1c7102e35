/*
 * Reads a geo-referenced image through the first reader whose extension list takes the input's
 * extension, prints its size, transform and projection, and optionally re-encodes it through the
 * writer chosen by the output's extension. The static reader and writer arrays serve as
 * prototypes: pick chooses one by extension, and createInstance makes the object that actually
 * gets the filename or attribute. run returns the code that main hands to System.exit, so tests
 * can call run directly and check for 0 or 1.
 */
import com.esri.mo2.ext.img.IMGImageReader;
import com.esri.mo2.ext.img.JAIImageReader;
import com.esri.mo2.ext.img.MrSIDImageReader;
import com.esri.mo2.ext.img.PNGImageWriter;
import com.esri.mo2.ext.img.RLCImageReader;
import com.esri.mo2.map.img.ImageReader;
import com.esri.mo2.map.img.ImageWriter;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Does the host map library's part: picks a reader by the image's extension, reads the image and
 * its georeference, and exports it through the writer picked by the output's extension.
 * Usage: HostExample image [output.png [ColorType]]
 */
public class HostExample {

    /**
     * Order matters here: pick returns the first reader that lists an extension, so an extension
     * claimed by two readers goes to the earlier one.
     */
    private static final ImageReader[] readers = { new JAIImageReader(), new IMGImageReader(),
            new RLCImageReader(), new MrSIDImageReader() };

    private static final ImageWriter[] writers = { new PNGImageWriter() };

    public static void main(String[] args) throws IOException {
        System.exit(run(args));
    }

    /** Runs the example; returns 0 when the image was read (and written), 1 otherwise. */
    static int run(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("Usage: HostExample image [output.png [ColorType]]");
            return 1;
        }
        ImageReader reader = (ImageReader) pick(readers, args[0]);
        if (reader == null) {
            System.out.println("No reader takes " + args[0]);
            return 1;
        }
        // The prototype found by pick stays untouched; only the fresh instance is given the
        // filename.
        reader = reader.createInstance();
        reader.setFilename(args[0]);
        // readHeader must succeed before the size, transform and projection are printed; a file
        // that doesn't exist, such as missing.rlc in the tests, stops here with 1.
        if (!reader.readHeader()) {
            System.out.println("Can't read the header of " + args[0]);
            return 1;
        }
        System.out.println("Reader: " + reader.getDescription());
        System.out.println("Size: " + reader.getWidth() + " x " + reader.getHeight());
        System.out.println("Transform: " + reader.getAffineTransform());
        System.out.println("Projection: " + reader.getProjection());
        RenderedImage image = reader.readImageBody();
        if (image == null) {
            System.out.println("Can't read the image body of " + args[0]);
            return 1;
        }
        if (args.length > 1) {
            ImageWriter writer = (ImageWriter) pick(writers, args[1]);
            if (writer == null) {
                System.out.println("No writer takes " + args[1]);
                return 1;
            }
            writer = writer.createInstance();
            if (args.length > 2) {
                writer.setAttribute("ColorType", args[2]);
            }
            // exportImage takes a BufferedImage while readImageBody returns any RenderedImage, so
            // the image is first drawn at the origin into an RGB buffer of the same size; this
            // buffer type drops any alpha.
            BufferedImage drawn = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = drawn.createGraphics();
            g.drawRenderedImage(image, new AffineTransform());
            g.dispose();
            writer.exportImage(new FileOutputStream(args[1]), drawn);
            System.out.println("Written: " + args[1]);
        }
        return 0;
    }

    /** Returns the reader or writer whose getListOfExtension holds the file's extension, or null. */
    private static Object pick(Object[] plugins, String path) {
        // With no dot, lastIndexOf gives -1, so the whole path is taken as the extension; "a.TIF"
        // still matches "tif" because the comparison ignores case.
        String extension = path.substring(path.lastIndexOf('.') + 1);
        for (Object plugin : plugins) {
            String[] extensions = plugin instanceof ImageReader ? ((ImageReader) plugin).getListOfExtension()
                    : ((ImageWriter) plugin).getListOfExtension();
            for (String e : extensions) {
                if (e.equalsIgnoreCase(extension)) {
                    return plugin;
                }
            }
        }
        return null;
    }
}
