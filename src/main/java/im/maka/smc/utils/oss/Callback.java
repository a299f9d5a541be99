/*
 * Result callback: a failure gives a message and an int code, and a success delivers the typed
 * result.
 */
package im.maka.smc.utils.oss;

interface Callback<T> {
	void onError(String msg, int code);

	void onResponse(T result);
}
