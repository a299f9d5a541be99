// Stand-in for the React Native host (not runnable on a JVM): a Promise that keeps how it was
// settled (the first settle counts, later ones are ignored, as in the host) so a caller acting as
// JS can read it.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {

    private boolean mSettled;
    private Object mValue;
    private String mRejectCode;
    private String mRejectMessage;

    @Override
    public synchronized void resolve(Object value) {
        if (mSettled) {
            return;
        }
        mSettled = true;
        mValue = value;
    }

    @Override
    public synchronized void reject(String code, String message) {
        if (mSettled) {
            return;
        }
        mSettled = true;
        mRejectCode = code;
        mRejectMessage = message;
    }

    /** What it was resolved with. */
    public synchronized Object getValue() {
        return mValue;
    }

    public synchronized String getRejectCode() {
        return mRejectCode;
    }

    public synchronized String getRejectMessage() {
        return mRejectMessage;
    }
}
