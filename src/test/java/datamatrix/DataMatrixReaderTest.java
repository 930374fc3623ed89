/*
 * Tests DataMatrixReader on pictures drawn in memory. picture() renders the encoded text, or an
 * empty 10x10 matrix when the text is null, as black and white ARGB pixels with a white border,
 * and wraps them in a HybridBinarizer. One test decodes through the detector and with the
 * PURE_BARCODE hint; the other two check that a blank picture throws NotFoundException either way.
 */
package datamatrix;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixWriter;

import java.util.Map;

import org.junit.Test;

/** Job 10: Data Matrix decoding, as the card scan uses it. */
public class DataMatrixReaderTest {

    /**
     * SCALE is the number of pixels per module edge; BORDER is the white quiet zone in pixels on
     * each side.
     */
    private static final int SCALE = 6;
    private static final int BORDER = 24;

    /** A card code drawn as a picture: black modules on white with a quiet zone. */
    private static BinaryBitmap picture(String text) {
        // A null text gives an all-clear 10x10 matrix, so the picture is entirely white.
        BitMatrix code = text == null ? new BitMatrix(10, 10)
                : new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0);
        // For example, a 12-module code gives 12 * 6 + 2 * 24 = 120 px.
        int width = code.getWidth() * SCALE + 2 * BORDER;
        int height = code.getHeight() * SCALE + 2 * BORDER;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Integer division rounds toward zero, so a border pixel such as x = 20 gives (20
                // - 24) / 6 = 0; the x >= BORDER and y >= BORDER checks keep such pixels white.
                int mx = (x - BORDER) / SCALE;
                int my = (y - BORDER) / SCALE;
                boolean black = x >= BORDER && y >= BORDER && mx < code.getWidth() && my < code.getHeight()
                        && code.get(mx, my);
                pixels[y * width + x] = black ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    }

    @Test
    public void decodesWithTheDetectorAndAsAPureBarcode() throws Exception {
        DataMatrixReader reader = new DataMatrixReader();
        assertEquals("HL20240001", reader.decode(picture("HL20240001")).getText());
        assertEquals(BarcodeFormat.DATA_MATRIX, reader.decode(picture("HL20240001")).getBarcodeFormat());
        assertEquals("HL20240002", reader.decode(picture("HL20240002"),
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
        // With the PURE_BARCODE hint the result carries no result points, while the plain decode
        // above goes through the detector.
        assertEquals(0, reader.decode(picture("HL20240002"),
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getResultPoints().length);
    }

    @Test(expected = NotFoundException.class)
    public void aBlankPictureHasNoCode() throws Exception {
        new DataMatrixReader().decode(picture(null));
    }

    @Test(expected = NotFoundException.class)
    public void aBlankPictureHasNoPureCodeEither() throws Exception {
        new DataMatrixReader().decode(picture(null), Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
    }
}
