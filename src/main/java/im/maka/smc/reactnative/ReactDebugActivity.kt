/*
 * Provides a developer screen for React Native. From it you can open a React page by module name,
 * reach the dev settings screen, destroy the React setup and flip the debug mode held in
 * ReactConfig. The public methods that take a View ignore that argument.
 */
package im.maka.smc.reactnative

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.facebook.react.devsupport.DevSettingsActivity
import com.garlanex.app.reactnative.ReactPageActivity
import im.maka.smc.R

class ReactDebugActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_react_debug)

        val cbDevMode = findViewById<CheckBox>(R.id.cbDevMode)
        // The checkbox starts from the stored mode, and toggleDebug writes its state back.
        cbDevMode.isChecked = ReactConfig.getInstance().isDebugMode
    }

    fun openReactPage(view: View) {
        val editText = findViewById<EditText>(R.id.editModuleName)
        var moduleName = editText.text.toString().trim()
        // An empty or blank entry opens the SMC module.
        if (moduleName.isEmpty()) {
            moduleName = "SMC"
        }
        ReactPageActivity.open(this, moduleName)
    }

    fun openReactSetting(view: View) {
        // Below API level 23 (M) this does nothing. From M on, the overlay permission is requested
        // first if it is missing, and onActivityResult opens the settings once it has been
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName))
                startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
            } else {
                startActivity(Intent(this, DevSettingsActivity::class.java))
            }
        }
    }

    fun destroyReact(view: View) {
        ReactConfig.getInstance().destroy()
    }

    fun toggleDebug(view: View) {
        ReactConfig.getInstance().isDebugMode = findViewById<CheckBox>(R.id.cbDevMode).isChecked
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // If the user comes back without granting the permission, nothing opens.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                startActivity(Intent(this, DevSettingsActivity::class.java))
            }
        }
    }
}
