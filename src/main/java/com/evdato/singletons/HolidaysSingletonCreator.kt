/*
 * Builds a new HolidaysSingleton from the given Context each time it is invoked.
 */
package com.evdato.singletons

import android.content.Context

internal object HolidaysSingletonCreator : (Context) -> HolidaysSingleton {
    override operator fun invoke(arg: Context): HolidaysSingleton {
        return HolidaysSingleton(arg)
    }
}
