package im.maka.smc.utils.http.transformer

import im.maka.smc.utils.http.ApiException
import im.maka.smc.utils.http.model.BaseDataModel
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Unwraps the server envelope: a reply whose code is not [BaseDataModel.CODE_SUCCESS] becomes
 * ApiException(code, message), a success hands on its data (a success without data becomes an
 * ApiException too, as Rx cannot carry null). The call runs on io and answers on the main thread.
 */
class HttpTransformer<T> : ObservableTransformer<BaseDataModel<T>, T> {

    override fun apply(upstream: Observable<BaseDataModel<T>>): ObservableSource<T> {
        return upstream
                .map { model ->
                    if (!model.isSuccess) {
                        throw ApiException(model.code, model.message)
                    }
                    model.data ?: throw ApiException(model.code, "没有数据")
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
