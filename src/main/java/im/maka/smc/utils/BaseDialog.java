package im.maka.smc.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/**
 * Dialog that knows the activity it was made for: with a theme the dialog's own context is a
 * wrapper, so the activity is kept as owner activity for subclasses to check.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int theme) {
        super(context, theme);
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
    }
}
