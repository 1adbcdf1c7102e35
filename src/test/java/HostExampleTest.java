/*
 * Runs HostExample end to end on files in a temporary directory, covering the success path through
 * a reader and the PNG writer as well as the two ways run returns 1.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostExampleTest {

    @TempDir
    Path dir;

    @Test
    void picksTheReaderAndWriterByExtension() throws Exception {
        BufferedImage source = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
        // The one pure-green pixel in the far corner must come through the 8BitGray conversion as
        // a bright sample above 100, since green weighs heavily in gray.
        source.setRGB(5, 3, 0x00ff00);
        ImageIO.write(source, "bmp", dir.resolve("in.bmp").toFile());
        Path out = dir.resolve("out.png");
        assertEquals(0, HostExample.run(new String[] { dir.resolve("in.bmp").toString(), out.toString(), "8BitGray" }));
        BufferedImage written = ImageIO.read(out.toFile());
        assertEquals(6, written.getWidth());
        assertEquals(1, written.getColorModel().getNumComponents());
        assertTrue(written.getRaster().getSample(5, 3, 0) > 100);
    }

    @Test
    void fileThatNoReaderTakesOrThatFailsIsReported() throws Exception {
        Files.writeString(dir.resolve("a.txt"), "text");
        // a.txt finds no reader at all, while missing.rlc finds the RLC reader and then fails in
        // readHeader.
        assertEquals(1, HostExample.run(new String[] { dir.resolve("a.txt").toString() }));
        assertEquals(1, HostExample.run(new String[] { dir.resolve("missing.rlc").toString() }));
    }
}
