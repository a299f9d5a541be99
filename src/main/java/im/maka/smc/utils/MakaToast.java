/*
 * Passes show, setView, setDuration and setGravity to the wrapped Toast, so the toast actually
 * shown is the one given to the constructor; calls not overridden here, such as cancel, act on
 * this outer Toast instead.
 */
package im.maka.smc.utils;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * A Toast that hands every call on to the Toast it wraps.
 */
public class MakaToast extends Toast {

    private final Toast mToast;

    public MakaToast(Context context, Toast toast) {
        super(context);
        mToast = toast;
    }

    @Override
    public void show() {
        mToast.show();
    }

    @Override
    public void setView(View view) {
        mToast.setView(view);
    }

    @Override
    public void setDuration(int duration) {
        mToast.setDuration(duration);
    }

    @Override
    public void setGravity(int gravity, int xOffset, int yOffset) {
        mToast.setGravity(gravity, xOffset, yOffset);
    }
}
