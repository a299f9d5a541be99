// Stand-in for the image picker library (com.yuyh.library.imgsel, not served): opens the picker
// activity, which answers the caller's onActivityResult.
package com.yuyh.library.imgsel;

import android.app.Activity;
import android.content.Intent;

import com.yuyh.library.imgsel.config.ISListConfig;
import com.yuyh.library.imgsel.ui.ISListActivity;

public class ISNav {

    private static final ISNav instance = new ISNav();

    private ISNav() {
    }

    public static ISNav getInstance() {
        return instance;
    }

    /** Picked paths come back as the string array list extra "result" with RESULT_OK. */
    public void toListActivity(Activity source, ISListConfig config, int requestCode) {
        Intent intent = new Intent(source, ISListActivity.class);
        intent.putExtra(ISListActivity.EXTRA_CONFIG, config);
        source.startActivityForResult(intent, requestCode);
    }
}
