/*
 * Draws a dark disc with a cover cropped to a circle, and turns the whole view through an endless
 * ObjectAnimator on its rotation property. The cover comes either from the first item of
 * setMusicDataList (a resource) or from setBookCoverImage (a file, downsampled). play and pause
 * drive the animator, and it is cancelled when the view leaves the window. setBookCoverImage does
 * not redraw the view; refresh does.
 */
package widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.List;

import model.MusicData;

// 转动的唱片：深色圆盘，中间是裁成圆形的封面
public class DiscView extends View {

    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path clipPath = new Path();
    private final ObjectAnimator animator;
    private Bitmap cover;

    public DiscView(Context context, AttributeSet attrs) {
        super(context, attrs);
        discPaint.setColor(0xFF1A1A1A);
        // 每 20 秒转一圈，一直转
        animator = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
        animator.setDuration(20000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        // A linear interpolator keeps the speed constant, so each turn joins the next without
        // slowing.
        animator.setInterpolator(new LinearInterpolator());
    }

    // 默认封面取列表第一项的封面图
    public void setMusicDataList(List<MusicData> list) {
        // A null or empty list keeps the current cover.
        if (list != null && !list.isEmpty()) {
            cover = BitmapFactory.decodeResource(getResources(), list.get(0).getCoverRes());
            invalidate();
        }
    }

    public void play() {
        // An animator that has never started, or was cancelled, starts from 0°. A paused one
        // resumes where it stopped, and a running one is left alone.
        if (!animator.isStarted()) {
            animator.start();
        } else if (animator.isPaused()) {
            animator.resume();
        }
    }

    public void pause() {
        // Only a running animator is paused; calling this before play does nothing.
        if (animator.isRunning()) {
            animator.pause();
        }
    }

    public void setBookCoverImage(String filePath) {
        // 大图按 2 的倍数缩小到短边不小于 512 再解码
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only the size is read here; no pixels are decoded.
        BitmapFactory.decodeFile(filePath, options);
        int sample = 1;
        // Example: a 3000x2000 image gives 2000/2=1000, so sample becomes 2; 2000/4=500 stops the
        // loop, and the image decodes at 1500x1000. An unreadable file reports sizes of -1 and
        // keeps sample at 1.
        while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= 512) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        // If decoding fails, the old cover stays.
        if (bitmap != null) {
            cover = bitmap;
        }
    }

    public void refresh() {
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the endless animation once the view is detached.
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Example: a 300x200 view gives the centre (150,100), radius 100 and a cover circle of
        // radius about 66.7.
        float radius = Math.min(cx, cy);
        if (radius <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, radius, discPaint);
        if (cover == null) {
            return;
        }
        // 封面取中间的正方形，画进半径为圆盘 2/3 的圆里
        float coverRadius = radius * 2 / 3;
        // Example: a 400x300 cover gives side 300, left 50 and top 0, so 50 px is cut from each
        // side.
        int side = Math.min(cover.getWidth(), cover.getHeight());
        int left = (cover.getWidth() - side) / 2;
        int top = (cover.getHeight() - side) / 2;
        Rect src = new Rect(left, top, left + side, top + side);
        RectF dst = new RectF(cx - coverRadius, cy - coverRadius, cx + coverRadius, cy + coverRadius);
        // One path field is reused for every draw.
        clipPath.reset();
        clipPath.addCircle(cx, cy, coverRadius, Path.Direction.CW);
        // save and restore keep the circular clip from applying to later drawing on this canvas.
        canvas.save();
        canvas.clipPath(clipPath);
        canvas.drawBitmap(cover, src, dst, coverPaint);
        canvas.restore();
    }
}
