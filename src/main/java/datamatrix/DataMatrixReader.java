package datamatrix;

import e4.a_2;
import e4.c_2;
import e4.e_2;
import e4.j_2;
import e4.l_2;
import e4.n_2;
import e4.o_2;
import e4.p_2;

import java.util.List;
import java.util.Map;

import l4.b_2;
import l4.g_2;

import p4.d_2;

public final class DataMatrixReader implements l_2 {
  private static final p_2[] noPoints = new p_2[0];
  private final d_2 decoder = new d_2();

  /**
   * Locates and decodes a Data Matrix code in an image.
   *
   * @return the decoded result
   */
  @Override
  public n_2 a(c_2 image, Map<e_2,?> hints) {
    l4.e_2 decoderResult;
    p_2[] points;
    // With the PURE_BARCODE hint, the image is taken as unrotated and bordered. Detection is
    // skipped and no result points are reported.
    if (hints != null && hints.containsKey(e_2.PURE_BARCODE)) {
      b_2 bits = extractPureBits(image.a());
      decoderResult = decoder.b(bits);
      points = noPoints;
    } else {
      // Otherwise the detector finds the symbol and supplies both the bits to decode and the
      // corner points.
      g_2 detectorResult = new q4.a_2(image.a()).c();
      decoderResult = decoder.b(detectorResult.a());
      points = detectorResult.b();
    }
    n_2 result = new n_2(decoderResult.h(),
                                                   decoderResult.e(),
                                                   points,
                                                   a_2.DATA_MATRIX);
    // Byte segments and the error-correction level are attached only when the decoder produced
    // them.
    List<byte[]> byteSegments = decoderResult.a();
    if (byteSegments != null) {
      result.h(o_2.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.b();
    if (ecLevel != null) {
      result.h(o_2.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

  @Override
  public n_2 b(c_2 image) {
    // This is the same as a with no hints, so the detector path is always used.
    return a(image, null);
  }

  @Override
  public void c() {
    // do nothing
  }

  /**
   * This method detects a code in a "pure" image -- that is, pure monochrome image
   * which contains only an unrotated, unskewed, image of a code, with some white border
   * around it.
   */
  private static b_2 extractPureBits(b_2 image) {
    try {
      int[] leftTopBlack = image.n();
      int[] rightBottomBlack = image.i();
      // Both corners are required; if either is missing, j_2 is thrown.
      if (leftTopBlack == null || rightBottomBlack == null) {
        throw j_2.a();
      }

      int moduleSize = findModuleSize(leftTopBlack, image);
      int top = leftTopBlack[1];
      int bottom = rightBottomBlack[1];
      int left = leftTopBlack[0];
      int right = rightBottomBlack[0];

      // Example: black from x 10 to 49 with 4-pixel modules gives (49-10+1)/4 = 10 columns.
      int matrixWidth = (right - left + 1) / moduleSize;
      int matrixHeight = (bottom - top + 1) / moduleSize;
      if (matrixWidth <= 0 || matrixHeight <= 0) {
        throw j_2.a();
      }

      // Push in the "border" by half the module width so that we start
      // sampling in the middle of the module. Just in case the image is a
      // little off, this will help recover.
      int nudge = moduleSize / 2;
      top += nudge;
      left += nudge;

      // Now just read off the bits
      b_2 bits = new b_2(matrixWidth, matrixHeight);
      for (int y = 0; y < matrixHeight; y++) {
        // Example: with top 10, module 4 and nudge 2, row 3 samples pixel row 12+3*4 = 24.
        int iOffset = top + y * moduleSize;
        for (int x = 0; x < matrixWidth; x++) {
          if (image.h(left + x * moduleSize, iOffset)) {
            bits.r(x, y);
          }
        }
      }
      return bits;
    } catch (Throwable thrown) {
      // Whatever failed, including the declared j_2 from findModuleSize, is rethrown without
      // wrapping.
      throw sneakyThrow(thrown);
    }
  }

  private static int findModuleSize(int[] leftTopBlack, b_2 image) throws j_2 {
    int x = leftTopBlack[0];
    int y = leftTopBlack[1];
    int width = image.p();
    // The module size is the run of set pixels along the top-left corner's row. Reaching the image
    // edge fails.
    while (x < width && image.h(x, y)) {
      x++;
    }
    if (x == width) {
      throw j_2.a();
    }

    int moduleSize = x - leftTopBlack[0];
    if (moduleSize == 0) {
      throw j_2.a();
    }
    return moduleSize;
  }

  // Rethrows any throwable unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
