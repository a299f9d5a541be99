/*
 * Holds the home tab configuration read by Gson: a list of tab items, each with a tag, a name, a
 * url and two icons, plus colour strings shared by all tabs. Call init after parsing. It numbers
 * the items, marks items tagged "event" as needing login, and turns the colour strings into int
 * colours stored on each item. Until init runs, the transient fields keep their defaults (0 and
 * false).
 */
package im.maka.smc.home;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HomeTab {

    public static final String TAG_WORKS = "event";
    public static final String TAG_MYCENTER = "member";
    public static final String TAG_STORE = "store";
    public static final String TAG_TUTORIAL = "tutorial";
    /**
     * Holds the same string as TAG_MYCENTER, so one tag value matches both constants.
     */
    public static final String TAG_MEMBER = "member";
    public static final String TAG_CLASSIFY = "classify";

    public static final String SCHEME_NATIVE = "maka";

    @SerializedName("tabs")
    public List<Item> tabs;

    @SerializedName("textColor")
    public String textColor;

    @SerializedName("textActiveColor")
    public String textActiveColor;

    public static class Item {
        @SerializedName("tag")
        public String tag;
        @SerializedName("name")
        public String text;
        @SerializedName("url")
        public String url;

        @SerializedName("activeIcon")
        public Icon activeIcon;

        @SerializedName("normalIcon")
        public Icon normalIcon;

        /**
         * Transient fields are skipped by Gson and filled in by HomeTab.init.
         */
        public transient int index;
        public transient boolean needLogin;

        private transient int mTextColor;
        private transient int mTextActiveColor;

        public int getTextColor() {
            return mTextColor;
        }

        public int getTextActiveColor() {
            return mTextActiveColor;
        }

        @Override
        public int hashCode() {
            // The hash depends only on url, and a null url hashes to 0.
            if (url == null) {
                return 0;
            }
            return url.hashCode();
        }
    }

    public static class Icon {
        @Override
        public String toString() {
            // Prefers the 3x image address and falls back to 2x. HomeTabView loads this string
            // when resId is 0.
            return x3 == null ? x2 : x3;
        }
        @SerializedName("2x")
        public String x2;

        @SerializedName("3x")
        public String x3;

        /**
         * A nonzero resId means a bundled drawable is shown and the URLs are ignored.
         */
        public int resId;

        public Icon(int resId) {
            this.resId = resId;
        }

        public Icon() {

        }
    }

    private static int parseColor(String color, int defColor) {
        // Any exception from Color.parseColor, such as an unparsable string, is caught, and
        // defColor is returned.
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            e.printStackTrace();
            return defColor;
        }
    }

    public void init() {
        if (tabs != null) {
            for (int i = 0; i < tabs.size(); i++) {
                Item tab = tabs.get(i);
                tab.index = i;

                if (TextUtils.equals(tab.tag, HomeTab.TAG_WORKS)) {
                    tab.needLogin = true;
                }
                // The shared colour strings are parsed again for every item. An unreadable
                // textColor gives grey, and an unreadable textActiveColor gives black.
                tab.mTextColor = parseColor(textColor, Color.GRAY);
                tab.mTextActiveColor = parseColor(textActiveColor, Color.BLACK);
            }
        }
    }

}
