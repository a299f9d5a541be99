package im.maka.smc.utils.http.model;

import com.google.gson.annotations.SerializedName;

/**
 * The server's reply envelope: {"code": ..., "message": ..., "data": ...}. Only {@link #CODE_SUCCESS}
 * means success; then data holds the payload.
 */
public class BaseDataModel<T> {

    public static final int CODE_SUCCESS = 200;

    @SerializedName(Key.KEY_CODE)
    private int code;
    @SerializedName(Key.KEY_MESSAGE)
    private String message;
    @SerializedName(Key.KEY_DATA)
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }
}
