// Stand-in for Umeng push (not runnable here: it needs Android-only native libraries and Umeng's servers).
package com.umeng.message;

public class UTrack {

    /** Answers an alias call. */
    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }
}
