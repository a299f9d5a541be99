// Stand-in for Umeng push (not runnable here: it needs Android-only native libraries and Umeng's servers).
package com.umeng.message;

public interface IUmengRegisterCallback {

    void onSuccess(String deviceToken);

    void onFailure(String code, String message);
}
