/*
 * Data object for a native call: method name, payload string, locator package, minimum version
 * code and timeout.
 */
package uts.sdk.modules.rmbCdsLocator

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LocatorNativeRequest (
    @JsonNotNull
    var method: String,
    @JsonNotNull
    var payload: String,
    @JsonNotNull
    var locatorPackageName: String,
    @JsonNotNull
    var minVersionCode: Number,
    @JsonNotNull
    var timeoutMs: Number,
) : UTSObject()
