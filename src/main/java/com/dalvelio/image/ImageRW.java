/*
 * Moves images between files, the system clipboard and GrayscaleImage. Reading decodes with
 * ImageIO and then draws the result into an 8-bit indexed image that uses the gray palette from
 * BasicColorModels, so its bytes become gray levels. Writing goes the other way and passes the
 * indexed image to ImageIO. Format names the ImageIO writer and can be picked from a file
 * extension, and ImageFilter limits a file chooser to image files.
 */
package com.dalvelio.image;

import com.dalvelio.util.StringUtils;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileFilter;

public class ImageRW {
    
    private ImageRW() {
    }
    
    public static void copyToClipboard(final Image bi) {
        // Wraps the image in a Transferable that offers only the image flavor and returns this
        // same Image object for it.
        final Transferable image = new Transferable() {

            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.imageFlavor };
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor)
                    throws UnsupportedFlavorException, IOException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return bi;
            }
        };

        // Any failure in reaching the clipboard, such as a headless environment, is rethrown
        // unchecked.
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(image, null);
        } catch(Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    public static GrayscaleImage read(String file) throws IOException {
        // A null path is reported as IOException rather than the NullPointerException the File
        // constructor would throw.
        if (file == null) {
            throw new IOException("null file!");
        }
        return read(new File(file));
    }

    public static GrayscaleImage read(File f) throws IOException {
        if (f == null) {
            throw new IOException("null File!");
        }
        // ImageIO returns null, rather than throwing, when no installed reader accepts the file.
        final BufferedImage sourceBufferedImage = ImageIO.read(f);
        if (sourceBufferedImage == null) {
            throw new IOException("No image reader recognises " + f + ".");
        }
        final int width = sourceBufferedImage.getWidth();
        final int height = sourceBufferedImage.getHeight();
        GrayscaleImage grayscaleImage = new GrayscaleImage(width, height);
        // Allocates the width * height buffer that the copy below fills.
        grayscaleImage.initialize();
        
        BufferedImage destinationBufferedImage = new BufferedImage(width, height,
                BufferedImage.TYPE_BYTE_INDEXED, BasicColorModels.getGrayscaleColorModel());
        // Drawing the decoded image onto the gray-palette target turns each pixel into a palette
        // index, and that index is its gray level.
        Graphics g = destinationBufferedImage.getGraphics();
        g.drawImage(sourceBufferedImage, 0, 0, null);
        g.dispose();
        DataBuffer dataBuffer = destinationBufferedImage.getRaster().getDataBuffer();
        // An indexed byte image is expected to have a byte buffer; this branch guards the cast.
        if (dataBuffer instanceof DataBufferByte) {
            System.arraycopy(((DataBufferByte) dataBuffer).getData(), 0,
                    grayscaleImage.getImage(), 0, grayscaleImage.getImage().length);
        } else {
            throw new IOException("Assertion error! Can't convert image to GrayscaleImage.");
        }
        
        return grayscaleImage;
    }

    public static void write(GrayscaleImage grayscaleImage, String file, Format format)
            throws IOException {
        if (file == null) {
            throw new IOException("null file!");
        }
        write(grayscaleImage, new File(file), format);
    }

    public static void write(BufferedImage bufferedImage, String file, Format format)
            throws IOException {
        if (file == null) {
            throw new IOException("null file!");
        }
        write(bufferedImage, new File(file), format);
    }

    public static void write(GrayscaleImage grayscaleImage, File file, Format format)
            throws IOException {
        // Null arguments are reported as IOException, as in the other read and write paths.
        if (grayscaleImage == null) {
            throw new IOException("null image!");
        }
        if (file == null) {
            throw new IOException("null file!");
        }
        if (format == null) {
            throw new IOException("null format!");
        }
        
        final int width = grayscaleImage.getWidth();
        final int height = grayscaleImage.getHeight();
        
        BufferedImage destinationBufferedImage = new BufferedImage(width, height,
                BufferedImage.TYPE_BYTE_INDEXED, BasicColorModels.getGrayscaleColorModel());
        DataBuffer dataBuffer = destinationBufferedImage.getRaster().getDataBuffer();
        if (dataBuffer instanceof DataBufferByte) {
            // The copy length comes from the destination buffer, so the source array must hold at
            // least width * height bytes.
            System.arraycopy(grayscaleImage.getImage(), 0,
                    ((DataBufferByte) dataBuffer).getData(), 0,
                    ((DataBufferByte) dataBuffer).getData().length);
        } else {
            throw new IOException("Assertion error! Can't write GrayscaleImage into BufferedImage.");
        }
        ImageIO.write(destinationBufferedImage, format.getName(), file);
    }

    public static File write(BufferedImage bufferedImage, File file)
            throws IOException {
        // With an unknown extension, the image is saved as PNG under a new name: the absolute
        // path, then StringUtils.repeat('_', i) for i = 0, 1, 2 and so on, then .png. The first
        // name not already on disk is used, and the returned File tells the caller which one it
        // was.
        Format format = Format.fromFileName(file);
        if (null == format) {
            // default to PNG
            format = Format.PNG;
            final String origPath = file.getAbsolutePath();
            int i = 0;
            do {
                file = new File(origPath + StringUtils.repeat('_', i++) + ".png");
            } while (file.exists());
        }
        write(bufferedImage, file, format);
        return file;
    }

    public static void write(BufferedImage bufferedImage, File file, Format format)
            throws IOException {
        if (bufferedImage == null) {
            throw new IOException("null image!");
        }
        if (file == null) {
            throw new IOException("null file!");
        }
        if (format == null) {
            throw new IOException("null format!");
        }
        ImageIO.write(bufferedImage, format.getName(), file);
    }

    public static class ImageFilter extends FileFilter {

        @Override
        public boolean accept(File f) {
            // Directories are accepted so the file chooser can still open them.
            if (f.isDirectory()) {
                return true;
            }
            // Lowercasing makes the extension test case-insensitive, so PHOTO.JPG passes.
            String path = f.getAbsolutePath().toLowerCase();
            if ((path.endsWith(".bmp")) || 
                (path.endsWith(".png")) || 
                (path.endsWith(".jpg")) || 
                (path.endsWith(".jpeg"))) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public String getDescription() {
            return "BMP, PNG, JPG images";
        }
    }

    public static enum Format {

        /**
         * Each constant carries the format name that ImageIO.write receives.
         */
        GIF("GIF"),
        JPEG("JPEG"),
        PNG("PNG"),
        BMP("BMP");
        private String formatName;

        public String getName() {
            return formatName;
        }

        Format(String formatName) {
            this.formatName = formatName;
        }

        public static Format fromFileName(File file) {
            // Matches on the lowercased absolute path. Both .jpg and .jpeg map to JPEG, and null
            // means no known extension.
            String path = file.getAbsolutePath().toLowerCase();
            if (path.endsWith(".bmp")) {
                return BMP;
            }
            if (path.endsWith(".png")) {
                return PNG;
            }
            if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
                return JPEG;
            }
            if (path.endsWith(".gif")) {
                return GIF;
            }
            return null;
        }
    }

}
