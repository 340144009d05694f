/*
 * Builds a new InAppPurchaseObject from the given Context on every invocation.
 */
package com.evdato.singletons

import android.content.Context

internal object InAppPurchaseObjectCompanionClosure : (Context) -> InAppPurchaseObject {
    override operator fun invoke(arg: Context): InAppPurchaseObject {
        return InAppPurchaseObject(arg)
    }
}
