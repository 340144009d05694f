/*
 * Function object that creates a RealTimeDatabaseSingleton for the given Context.
 */
package com.evdato.singletons

import android.content.Context

internal object RealTimeDatabaseSingletonCreator :
    (Context) -> RealTimeDatabaseSingleton {
    override fun invoke(context: Context): RealTimeDatabaseSingleton = RealTimeDatabaseSingleton(context)
}
