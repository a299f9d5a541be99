/*
 * Title bar view for web screens, driven by JSON config sent from the page. config applies only
 * the keys that are present and leaves every other setting as it was; given an array, it rebuilds
 * the right-hand buttons. Each right button carries its name as its view tag and routes clicks
 * through the bar itself to btnClickListener, so one listener serves all buttons.
 */
package im.maka.smc.web

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import im.maka.smc.R
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "TitleBarConfig"

/**
 * Parses a color string with Color.parseColor and returns def for anything it rejects. For
 * example, "#FF0000" gives opaque red, while "not-a-color" gives transparent.
 */
fun String.parseColor(def: Int = Color.TRANSPARENT): Int {
    return try {
        Color.parseColor(this)
    } catch (e: Exception) {
        def
    }
}

class TitleBar : FrameLayout, View.OnClickListener {
    /**
     * Receives clicks from every right button; the clicked view's tag holds that button's name.
     */
    var btnClickListener: View.OnClickListener? = null

    constructor(context: Context?) : this(context, null)

    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        View.inflate(context, R.layout.view_web_title_bar, this)
    }

    /**
     * Setting it writes straight through to the title text view; the field only keeps the last
     * value.
     */
    var title: CharSequence? = null
        set(value) {
            field = value
            this.findViewById<TextView>(R.id.titleView)!!.text = value
        }

    override fun onClick(v: View?) {
        btnClickListener?.onClick(v)
    }

    fun config(config: JSONObject) {
        if (config.has("visible")) {
            // GONE rather than INVISIBLE, so the bar frees its layout space when hidden.
            visibility = if (config.optBoolean("visible")) View.VISIBLE else View.GONE
        }
        if (config.has("backVisible")) {
            val backVisible = config.optBoolean("backVisible")
            findViewById<ImageView>(R.id.btnBack).visibility = if (backVisible) View.VISIBLE else View.GONE
        }
        if (config.has("bgColor")) {
            // An unparseable color falls back to transparent, which clears the background instead
            // of keeping the previous color.
            val bgColor = config.optString("bgColor").parseColor()
            setBackgroundColor(bgColor)
        }
        if (config.has("titleColor")) {
            val titleColor = config.optString("titleColor").parseColor()
            val titleView = findViewById<TextView>(R.id.titleView)
            titleView.setTextColor(titleColor)
        }
        if (config.has("backColor")) {
            try {
                val backColor = config.optString("backColor").parseColor()
                findViewById<ImageView>(R.id.btnBack).setColorFilter(backColor)
            } catch (e: Exception) {
                findViewById<ImageView>(R.id.btnBack).setColorFilter(Color.TRANSPARENT)
            }
        }
        if (config.has("backImage")) {
            val backImageUrl = config.optString("backImage")
            // An empty URL leaves the current back icon in place.
            if (!TextUtils.isEmpty(backImageUrl)) {
                Glide.with(findViewById<ImageView>(R.id.btnBack))
                        .load(backImageUrl)
                        .into(findViewById<ImageView>(R.id.btnBack))
            }
        }
        if (config.has("rightButtons")) {
            val rightButtons = config.optJSONArray("rightButtons")
            if (rightButtons != null) {
                configRightBtns(rightButtons)
            }
        }
    }

    /**
     * Replaces all right buttons with one button per array entry, in order. An entry with
     * non-empty text becomes a text button, even if it also has an image. Otherwise, a non-empty
     * image URL becomes an image button loaded by Glide. Entries with neither are skipped.
     */
    fun configRightBtns(btns: JSONArray) {
        findViewById<LinearLayout>(R.id.rightButtons)!!.removeAllViews()
        val inflater = LayoutInflater.from(context)

        for (i in 0..btns.length() - 1) {
            val rBtn = btns.optJSONObject(i)
            val text = rBtn.optString("text", null)
            val image = rBtn.optString("image", null)
            if (text != null && text.length > 0) {
                // A missing or bad color falls back to opaque gray 0xFF666666.
                val txtColor = rBtn.optString("color").parseColor(0xFF666666.toInt())
                val txt = (inflater.inflate(R.layout.view_title_bar_btn,
                        findViewById<LinearLayout>(R.id.rightButtons), false) as TextView).apply {
                    setTextColor(txtColor)
                }
                findViewById<LinearLayout>(R.id.rightButtons).addView(txt)
                txt.text = text
                txt.tag = rBtn.optString("name")
                txt.setOnClickListener(this)
            } else if (image != null && image.length > 0) {
                val img = (inflater.inflate(R.layout.view_title_bar_image_btn,
                        findViewById<LinearLayout>(R.id.rightButtons), false) as ImageView)
                Glide.with(img)
                        .load(image)
                        .into(img)
                findViewById<LinearLayout>(R.id.rightButtons).addView(img)
                img.tag = rBtn.optString("name")
                img.setOnClickListener(this)
            }
        }
    }
}
