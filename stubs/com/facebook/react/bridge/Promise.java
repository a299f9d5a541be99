// Stand-in for the React Native host (not runnable on a JVM): a JS promise a native method settles.
// PromiseImpl is the one a caller hands in to read the outcome.
package com.facebook.react.bridge;

public interface Promise {

    void resolve(Object value);

    void reject(String code, String message);
}
