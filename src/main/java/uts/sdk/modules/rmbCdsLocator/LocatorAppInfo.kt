/*
 * Data object describing a locator app's installed state and version name and code.
 */
package uts.sdk.modules.rmbCdsLocator

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LocatorAppInfo (
    @JsonNotNull
    var installed: Boolean = false,
    @JsonNotNull
    var versionName: String,
    @JsonNotNull
    var versionCode: Number,
) : UTSObject()
