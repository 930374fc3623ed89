/*
 * Box blur on ARGB pixels. blur copies the pixels out, and blurLine runs a sliding-window sum
 * along each row into temp. It then runs along each column of temp back into pixels, and the
 * result is written into the bitmap.
 */
package utils;

import android.graphics.Bitmap;

public class ImageUtils {

    // 盒式模糊：先横向、再纵向各做一遍滑动窗口平均，边缘取最近的像素
    public static Bitmap blur(Bitmap src, int radius, boolean canReuseInBitmap) {
        // The source is changed only when the caller allows it and it is mutable; otherwise a
        // mutable ARGB_8888 copy is blurred and returned.
        Bitmap bitmap = canReuseInBitmap && src.isMutable() ? src : src.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            blurLine(pixels, temp, y * w, 1, w, radius);
        }
        for (int x = 0; x < w; x++) {
            blurLine(temp, pixels, x, w, h, radius);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    // 对 in 中从 start 起、间隔 step 的 len 个像素做半径 r 的平均，结果写入 out 的相同位置
    private static void blurLine(int[] in, int[] out, int start, int step, int len, int r) {
        int a = 0, red = 0, g = 0, b = 0;
        for (int i = -r; i <= r; i++) {
            // This is the window of 2r+1 pixels around index 0, clamped to the line; with r=2 it
            // sums pixels 0,0,0,1,2.
            int p = in[start + clamp(i, len) * step];
            a += p >>> 24;
            red += (p >> 16) & 0xff;
            g += (p >> 8) & 0xff;
            b += p & 0xff;
        }
        int div = 2 * r + 1;
        for (int i = 0; i < len; i++) {
            // Integer division truncates each channel. Alpha is read with >>> so that its top bit
            // is not sign-extended.
            out[start + i * step] = (a / div) << 24 | (red / div) << 16 | (g / div) << 8 | (b / div);
            // Slides the window by one: clamp(i-r) is dropped and clamp(i+r+1) added. With r=2,
            // step 0 drops pixel 0 and adds pixel 3, giving the window for index 1.
            int pOut = in[start + clamp(i - r, len) * step];
            int pIn = in[start + clamp(i + r + 1, len) * step];
            a += (pIn >>> 24) - (pOut >>> 24);
            red += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
            g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
            b += (pIn & 0xff) - (pOut & 0xff);
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
