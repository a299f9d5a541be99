/*
 * Lets JavaScript show and hide one progress dialog over the current activity, under the name
 * "ProgressDialog". setTitle only stores text, which is applied the next time show runs. show and
 * dismiss post their work to the UI thread. dismiss drops the dialog so the next show builds a new
 * one.
 */
package im.maka.smc.reactnative;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

import im.maka.smc.utils.ProgressDialog;

public class ProgressReact extends ReactContextBaseJavaModule {

    private String mTitle;
    private ProgressDialog mProgressDialog;

    public ProgressReact(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ProgressDialog";
    }

    @ReactMethod
    public void show() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing is shown when no activity is current.
                if (getCurrentActivity() == null) {
                    return;
                }
                // A dialog made for an earlier activity is not reused on another.
                if (mProgressDialog == null || mProgressDialog.getOwnerActivity() != getCurrentActivity()) {
                    mProgressDialog = new ProgressDialog(getCurrentActivity());
                    mProgressDialog.setOwnerActivity(getCurrentActivity());
                }
                mProgressDialog.setTitle(mTitle);
                mProgressDialog.show();
            }
        });
    }

    @ReactMethod
    public void setTitle(String title) {
        // A dialog already on screen keeps its old title until show is called again.
        mTitle = title;
    }

    @ReactMethod
    public void dismiss() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // Cleared even when no dialog existed, so the next show always creates a fresh
                // dialog.
                mProgressDialog = null;
            }
        });
    }
}
