/*
 * beginAnimation stacks the current background and the stored drawable in a cross-fading
 * TransitionDrawable and runs it for 500 ms. A delayed runnable then replaces the transition with
 * the target drawable alone. A missing current background fades from transparent.
 */
package widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

// 背景渐变的布局：setForeground 给出下一张背景，beginAnimation 从当前背景淡入到它
public class BackgourndAnimationRelativeLayout extends RelativeLayout {

    private static final int DURATION = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Drawable nextBackground;
    private Drawable fadingTo;
    /**
     * fadingTo is read only when this runs, so it sets whatever the latest beginAnimation faded
     * to.
     */
    private final Runnable finishAnimation = () -> setBackground(fadingTo);

    public BackgourndAnimationRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setForeground(Drawable foreground) {
        // Nothing is drawn as a foreground; the drawable is only kept for beginAnimation. It is
        // never cleared, so a second call fades to the same drawable again.
        nextBackground = foreground;
    }

    public void beginAnimation() {
        if (nextBackground == null) {
            return;
        }
        // A pending finish from an earlier call would swap in the new target before this fade
        // ends.
        handler.removeCallbacks(finishAnimation);
        Drawable current = getBackground();
        if (current == null) {
            // TransitionDrawable needs a first layer to fade from.
            current = new ColorDrawable(Color.TRANSPARENT);
        }
        fadingTo = nextBackground;
        TransitionDrawable transition = new TransitionDrawable(new Drawable[]{current, fadingTo});
        // With cross-fade the old layer fades out as the new one fades in; without it the old
        // layer would stay fully drawn underneath.
        transition.setCrossFadeEnabled(true);
        setBackground(transition);
        transition.startTransition(DURATION);
        // 渐变结束后，新图直接作为背景
        handler.postDelayed(finishAnimation, DURATION);
    }
}
