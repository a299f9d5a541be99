package im.maka.smc.utils.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonUtil {

    private static volatile Gson sDefault;

    /**
     * One shared Gson (Gson is thread-safe), made by {@link #createGson()}.
     */
    public static Gson getDefault() {
        if (sDefault == null) {
            synchronized (GsonUtil.class) {
                if (sDefault == null) {
                    sDefault = createGson();
                }
            }
        }
        return sDefault;
    }

    /**
     * A new Gson with the app's settings. HTML escaping is off, so urls in the JSON keep their
     * '=' and '&' instead of unicode escapes.
     */
    public static Gson createGson() {
        return new GsonBuilder()
                .disableHtmlEscaping()
                .create();
    }
}
