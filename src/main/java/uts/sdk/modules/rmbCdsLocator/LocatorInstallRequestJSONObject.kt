/*
 * JSON-object form of the install request, with fields assigned after construction.
 */
package uts.sdk.modules.rmbCdsLocator

import io.dcloud.uts.UTSJSONObject

open class LocatorInstallRequestJSONObject : UTSJSONObject() {
    lateinit var url: String
    lateinit var packageName: String
    lateinit var minVersionCode: Number
    lateinit var timeoutMs: Number
}
