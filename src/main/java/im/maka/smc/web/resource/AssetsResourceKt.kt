/*
 * Maps URL suffixes to file names under the js asset folder, checked by AssetsResource.handle.
 */
package im.maka.smc.web.resource

/**
 * Version segments in keys limit matches to that version.
 */
internal val resourceMap = mapOf(
        "/zepto/1.2.0/zepto.min.js" to "zepto.min.js",
        "/cdn/shouzhangstore/release/flexible.js" to "flexible.js",
        "4.1.0.rc2/echarts.js" to "echarts.js",
        "4.1.0.rc2/echarts.min.js" to "echarts.min.js",
        "4.1.0.rc2/extension/bmap.min.js" to "bmap.min.js",
        "4.1.0.rc2/extension/dataTool.min.js" to "dataTool.min.js",
        "js/china.js" to "china.js"
)
