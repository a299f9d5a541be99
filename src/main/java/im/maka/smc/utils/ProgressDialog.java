/*
 * Progress dialog with an optional caption and a spinner that can switch to a determinate bar.
 * Text and progress updates from any thread are reposted to the main thread through the caption
 * view. A delayed show is scheduled on that same view, and dismiss cancels it by removing the
 * callback and setting the shared mDismiss flag.
 */
package im.maka.smc.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.maka.smc.R;

public class ProgressDialog extends BaseDialog {
    private final ProgressBar mProgressBar;
    private boolean mDismiss;
    private String mText;
    private TextView mTextView;

    public ProgressDialog(Context context) {
        super(context, R.style.dialog_progress);
        setContentView(R.layout.view_progress);
        getWindow().setGravity(Gravity.CENTER);
        mTextView = findViewById(R.id.text);
        // Must follow the mTextView lookup because setText uses it; a null caption starts the view
        // hidden.
        setText(null);
        mProgressBar = findViewById(R.id.view_progress_bar);
        mProgressBar.setProgressDrawable(new CircleProgressDrawable(context));
        setCanceledOnTouchOutside(false);
    }

    public void setText(String s) {
        mText = s;
        // Off the main thread the runnable rereads mText, so several quick calls all apply the
        // latest text; null or empty hides the caption instead of showing a blank line.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            mTextView.post(new Runnable() {
                @Override
                public void run() {
                    setText(mText);
                }
            });
        } else {
            if (TextUtils.isEmpty(mText)) {
                mTextView.setVisibility(View.GONE);
            } else {
                mTextView.setVisibility(View.VISIBLE);
                mTextView.setText(mText);
            }
        }
    }

    /**
     * Skips showing if dismiss ran during the delay or the activity is finishing, falling back to
     * the context when no owner activity is set.
     */
    private final Runnable mShowAction = new Runnable() {
        @Override
        public void run() {
            if (mDismiss) return;
            Activity activity = getOwnerActivity();
            if (activity == null && getContext() instanceof Activity) {
                activity = (Activity) getContext();
            }
            if (activity != null && activity.isFinishing()) {
                return;
            }
            try {
                show();
            } catch (Throwable e) {
            }
        }
    };


    @Override
    public void show() {
        try {
            super.show();
            mDismiss = false;
            mProgressBar.setIndeterminate(true);
        } catch (Throwable e) {
        }
    }

    /**
     * A dismiss before the delay runs out removes this callback and sets mDismiss, so the dialog
     * never appears.
     */
    public void show(long delay) {
        mDismiss = false;
        mTextView.postDelayed(mShowAction, delay);
    }

    @Override
    public void dismiss() {
        mDismiss = true;
        mTextView.removeCallbacks(mShowAction);
        super.dismiss();
    }


    public void setProgress(final int progress) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            mTextView.post(new Runnable() {
                @Override
                public void run() {
                    setProgress(progress);
                }
            });
        } else {

            // A negative value switches back to the indeterminate spinner; zero or more shows a
            // determinate bar at that value.
            if (progress < 0) {
                mProgressBar.setIndeterminate(true);
            } else {
                mProgressBar.setIndeterminate(false);
                mProgressBar.setProgress(progress);
            }
        }
    }

}
