// Stand-in for the React Native host (not runnable on a JVM): the developer settings screen. With
// no development server to talk to it is a plain activity showing its title.
package com.facebook.react.devsupport;

import android.app.Activity;
import android.os.Bundle;

public class DevSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("React Native Dev Settings");
    }
}
