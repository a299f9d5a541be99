package com.garlanex.app.home

import im.maka.smc.home.HomeTab

import io.reactivex.Observable

/**
 * 首页配置数据提供者接口
 */
interface IHomeTabDataSource {

    /**
     * 获取默认配置，不会为空
     */
    fun getDefaultHomeTab(): HomeTab

    /**
     * 获取缓存配置
     */
    fun getCachedHomeTab(): HomeTab?

    /**
     * 获取远程配置
     */
    fun getRemoteHomeTab(): Observable<HomeTab>?
}
