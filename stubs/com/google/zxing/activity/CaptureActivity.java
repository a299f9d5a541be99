// Stand-in for the ZXing Android helper library's scanner screen (not served): scanning needs a
// camera, a device this host has not, so it finishes at once with RESULT_CANCELED.
package com.google.zxing.activity;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
