/*
 * Data object for the outcome of a locator call: success, a message for the user and the code
 * that names the outcome, which may be null when the locator app sends none.
 */
package uts.sdk.modules.rmbCdsLocator

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LocatorResult (
    @JsonNotNull
    var success: Boolean = false,
    @JsonNotNull
    var message: String,
    var code: String?,
) : UTSObject()
