/*
 * Test helper that draws text as a barcode with ZXing's MultiFormatWriter and turns the bit matrix
 * into a luminance plane, one byte per pixel, row by row, 0 for a set module and 0xff otherwise.
 */
package tests;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

/** Barcode images that ZXing's writer draws, as luminance planes. */
final class Barcodes {
    /**
     * width and height are the matrix's, and the writer may make the matrix larger than the size
     * asked for.
     */
    static final class Image {
        final byte[] luminance;
        final int width;
        final int height;

        Image(byte[] luminance, int width, int height) {
            this.luminance = luminance;
            this.width = width;
            this.height = height;
        }
    }

    private Barcodes() {
    }

    /** Black modules on white, with a quiet zone. */
    static Image draw(BarcodeFormat format, String text, int width, int height) {
        try {
            // MARGIN 4 sets the width of the quiet zone around the code.
            BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height, Map.of(EncodeHintType.MARGIN, 4));
            byte[] luminance = new byte[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    luminance[y * matrix.getWidth() + x] = matrix.get(x, y) ? (byte) 0 : (byte) 0xff;
                }
            }
            return new Image(luminance, matrix.getWidth(), matrix.getHeight());
        } catch (WriterException e) {
            // An encode failure becomes an unchecked exception, so callers need no throws clause.
            throw new IllegalArgumentException(e);
        }
    }
}
