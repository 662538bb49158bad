/*
 * Data object for an install request: download URL, package name, minimum version code and
 * timeout.
 */
package uts.sdk.modules.rmbCdsLocator

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LocatorInstallRequest (
    @JsonNotNull
    var url: String,
    @JsonNotNull
    var packageName: String,
    @JsonNotNull
    var minVersionCode: Number,
    @JsonNotNull
    var timeoutMs: Number,
) : UTSObject()
