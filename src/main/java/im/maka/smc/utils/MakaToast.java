package im.maka.smc.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * A Toast that hands every call on to the Toast it wraps. On Android 7.x the wrapped toast's
 * window is added later on its own handler, and when the app's window token has gone by then
 * that throws WindowManager.BadTokenException and kills the app; the wrapped toast's handler is
 * therefore replaced by one that drops that exception.
 */
public class MakaToast extends Toast {

    private static final String TAG = "MakaToast";

    private final Toast mToast;

    public MakaToast(Context context, Toast toast) {
        super(context);
        mToast = toast;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            guardHandler(toast);
        }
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
    public View getView() {
        return mToast.getView();
    }

    @Override
    public void setDuration(int duration) {
        mToast.setDuration(duration);
    }

    @Override
    public int getDuration() {
        return mToast.getDuration();
    }

    @Override
    public void setGravity(int gravity, int xOffset, int yOffset) {
        mToast.setGravity(gravity, xOffset, yOffset);
    }

    @Override
    public void cancel() {
        mToast.cancel();
    }

    /**
     * Toast.mTN.mHandler (a hidden field) is wrapped; when the platform has no such field, the
     * toast is left as it is.
     */
    private static void guardHandler(Toast toast) {
        try {
            Field tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            Object tn = tnField.get(toast);
            Field handlerField = tn.getClass().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
            Handler handler = (Handler) handlerField.get(tn);
            handlerField.set(tn, new SafeHandler(handler));
        } catch (Throwable e) {
            Log.w(TAG, "guardHandler", e);
        }
    }

    private static final class SafeHandler extends Handler {
        private final Handler mHandler;

        SafeHandler(Handler handler) {
            super(handler.getLooper());
            mHandler = handler;
        }

        @Override
        public void dispatchMessage(Message msg) {
            try {
                super.dispatchMessage(msg);
            } catch (WindowManager.BadTokenException e) {
                Log.w(TAG, "toast window not shown", e);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            mHandler.handleMessage(msg);
        }
    }
}
