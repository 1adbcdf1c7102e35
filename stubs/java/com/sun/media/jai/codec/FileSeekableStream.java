/*
 * Stands in for Java Advanced Imaging's FileSeekableStream: a seekable stream over a file, here the
 * JDK's image input stream, which TIFFDirectory hands to javax.imageio's TIFF reader.
 */
package com.sun.media.jai.codec;

import java.io.File;
import java.io.IOException;

import javax.imageio.stream.FileImageInputStream;

public class FileSeekableStream extends FileImageInputStream {

    public FileSeekableStream(File file) throws IOException {
        super(file);
    }
}
