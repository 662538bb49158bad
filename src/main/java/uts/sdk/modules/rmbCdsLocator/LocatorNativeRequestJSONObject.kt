/*
 * JSON-object form of the native request; each field must be assigned before it is read.
 */
package uts.sdk.modules.rmbCdsLocator

import io.dcloud.uts.UTSJSONObject

open class LocatorNativeRequestJSONObject : UTSJSONObject() {
    lateinit var method: String
    lateinit var payload: String
    lateinit var locatorPackageName: String
    lateinit var minVersionCode: Number
    lateinit var timeoutMs: Number
}
