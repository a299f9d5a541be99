package im.maka.smc.web.api

import org.json.JSONObject

/**
 * Api拦截器
 */
interface WebApiInterceptor {
    /**
     * Api调用拦截器，拦截器可以选择拦截
     *
     * @param name API 名称
     * @param id InvokeId
     * @param data 调用数据
     * @return 返回true则直接拦截，返回false继续
     */
    fun onInterceptApi(name: String, id: String?, data: JSONObject?): Boolean
}
