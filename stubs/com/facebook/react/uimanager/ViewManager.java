// Stand-in for the React Native host (not runnable on a JVM): makes the native view for a JS
// component named getName(), sets its @ReactProp props and lets it go.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public abstract class ViewManager<T extends View> {

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public final T createView(ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        addEventEmitters(reactContext, view);
        return view;
    }

    protected void addEventEmitters(ThemedReactContext reactContext, T view) {
    }

    /** Called when the view is gone from the page. */
    public void onDropViewInstance(T view) {
    }

    /** Hands each prop to the @ReactProp setter of that name (view, value); unknown props are skipped. */
    public void updateProperties(T view, ReadableMap props) {
        HashMap<String, Object> keys = props.toHashMap();
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop == null || !keys.containsKey(prop.name()) || method.getParameterTypes().length != 2) {
                continue;
            }
            try {
                method.invoke(this, view, propValue(props, prop.name(), method.getParameterTypes()[1]));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Error setting prop " + prop.name() + " of " + getName(), e.getCause());
            }
        }
    }

    private static Object propValue(ReadableMap props, String name, Class<?> type) {
        boolean isNull = props.isNull(name);
        if (type == boolean.class) {
            return !isNull && props.getBoolean(name);
        } else if (type == int.class) {
            return isNull ? 0 : props.getInt(name);
        } else if (type == float.class) {
            return isNull ? 0f : (float) props.getDouble(name);
        } else if (type == double.class) {
            return isNull ? 0d : props.getDouble(name);
        } else if (isNull) {
            return null;
        } else if (type == String.class) {
            return props.getString(name);
        } else if (type == Boolean.class) {
            return props.getBoolean(name);
        } else if (type == ReadableMap.class) {
            return props.getMap(name);
        } else if (type == ReadableArray.class) {
            return props.getArray(name);
        } else if (type == Dynamic.class) {
            return props.getDynamic(name);
        }
        throw new IllegalArgumentException("Unsupported prop type " + type + " for " + name);
    }
}
