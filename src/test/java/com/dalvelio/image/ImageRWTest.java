/*
 * Checks ImageRW, which writes GrayscaleImage and BufferedImage data to files in a chosen format
 * and reads files back as GrayscaleImage. It also picks formats by file extension, filters files
 * for a file chooser and copies images to the system clipboard. Files go into a JUnit temporary
 * folder, so nothing stays behind.
 */
package com.dalvelio.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageRWTest {

    @TempDir
    Path dir;

    @Test
    void grayscaleImageSurvivesAPngRoundTrip() throws IOException {
        GrayscaleImage img = new GrayscaleImage(3, 2);
        img.initialize();
        // The values span the whole byte range, including ones above 127 stored as negative bytes,
        // so a round trip that mishandled them would fail here.
        byte[] px = {0, 1, 64, (byte) 128, (byte) 200, (byte) 255};
        System.arraycopy(px, 0, img.getImage(), 0, px.length);
        String file = dir.resolve("g.png").toString();
        ImageRW.write(img, file, ImageRW.Format.PNG);
        GrayscaleImage read = ImageRW.read(file);
        assertEquals(3, read.getWidth());
        assertArrayEquals(px, read.getImage());

        BufferedImage bi = img.toBufferedImage();
        ImageRW.write(bi, dir.resolve("b.bmp").toString(), ImageRW.Format.BMP);
        // A BufferedImage written as BMP also reads back as the same grayscale bytes.
        assertArrayEquals(px, ImageRW.read(dir.resolve("b.bmp").toFile()).getImage());
    }

    @Test
    void unknownExtensionsGetAFreePngName() throws IOException {
        BufferedImage bi = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        File asked = dir.resolve("pic.raw").toFile();
        // The extension .raw matches no format, so ".png" is appended, and the file actually
        // written is returned.
        File first = ImageRW.write(bi, asked);
        assertEquals("pic.raw.png", first.getName());
        // Because "pic.raw.png" already exists, an underscore is added before the extension to
        // reach an unused name.
        assertEquals("pic.raw_.png", ImageRW.write(bi, asked).getName());
        File jpg = dir.resolve("x.JPEG").toFile();
        // JPEG is recognized regardless of case, so the requested file is used as it is.
        assertEquals(jpg, ImageRW.write(bi, jpg));
        assertEquals(ImageRW.Format.JPEG, ImageRW.Format.fromFileName(jpg));
        assertEquals(ImageRW.Format.GIF, ImageRW.Format.fromFileName(new File("a.gif")));
        // tif is not a known format, so the lookup yields null.
        assertNull(ImageRW.Format.fromFileName(new File("a.tif")));
    }

    @Test
    void nullArgumentsAreIOExceptions() {
        // Each null argument is reported as an IOException.
        assertThrows(IOException.class, () -> ImageRW.read((String) null));
        assertThrows(IOException.class, () -> ImageRW.write((GrayscaleImage) null, new File("a.png"), ImageRW.Format.PNG));
        assertThrows(IOException.class, () -> ImageRW.write(new BufferedImage(1, 1, 1), new File("a.png"), null));
        assertThrows(IOException.class, () -> ImageRW.write(new GrayscaleImage(), (String) null, ImageRW.Format.PNG));
    }

    @Test
    void aFileNoReaderKnowsIsAnIOException() throws IOException {
        File text = dir.resolve("notes.png").toFile();
        // A .png name with text content behind it: no image reader accepts this file.
        java.nio.file.Files.writeString(text.toPath(), "not a picture");
        assertThrows(IOException.class, () -> ImageRW.read(text));
    }

    @Test
    void filterAcceptsImagesAndDirectories() {
        ImageRW.ImageFilter f = new ImageRW.ImageFilter();
        // Directories pass, so a file chooser can browse into them.
        assertTrue(f.accept(dir.toFile()));
        assertTrue(f.accept(new File("A.PNG")));
        assertTrue(f.accept(new File("a.jpeg")));
        // The filter refuses gif even though Format knows GIF.
        assertFalse(f.accept(new File("a.gif")));
    }

    @Test
    void copyToClipboardOffersTheImage() throws Exception {
        BufferedImage bi = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        ImageRW.copyToClipboard(bi);
        // Needs a system clipboard; the test expects the very same image object back under
        // imageFlavor.
        assertSame(bi, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor));
    }
}
