// Stand-in for the React Native host (not runnable on a JVM): a Promise that keeps how it was
// settled (the first settle counts, later ones are ignored, as in the host) and hands it on to the
// optional callbacks: resolve(value), reject({code, message}).
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {

    private final Callback mResolve;
    private final Callback mReject;
    private boolean mSettled;
    private boolean mResolved;
    private Object mValue;
    private String mRejectCode;
    private String mRejectMessage;

    public PromiseImpl() {
        this(null, null);
    }

    public PromiseImpl(Callback resolve, Callback reject) {
        mResolve = resolve;
        mReject = reject;
    }

    @Override
    public synchronized void resolve(Object value) {
        if (mSettled) {
            return;
        }
        mSettled = true;
        mResolved = true;
        mValue = value;
        notifyAll();
        if (mResolve != null) {
            mResolve.invoke(value);
        }
    }

    @Override
    public synchronized void reject(String code, String message) {
        if (mSettled) {
            return;
        }
        mSettled = true;
        mRejectCode = code;
        mRejectMessage = message;
        notifyAll();
        if (mReject != null) {
            WritableMap error = new WritableNativeMap();
            error.putString("code", code);
            error.putString("message", message);
            mReject.invoke(error);
        }
    }

    public synchronized boolean isSettled() {
        return mSettled;
    }

    public synchronized boolean isResolved() {
        return mResolved;
    }

    public synchronized boolean isRejected() {
        return mSettled && !mResolved;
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

    /** Waits up to timeoutMillis for a settle (for methods that settle from another thread). */
    public synchronized boolean await(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!mSettled) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            wait(left);
        }
        return mSettled;
    }

    @Override
    public synchronized String toString() {
        if (!mSettled) {
            return "Promise(pending)";
        }
        return mResolved ? "Promise(resolved " + mValue + ")"
                : "Promise(rejected " + mRejectCode + ": " + mRejectMessage + ")";
    }
}
