package com.evdato.singletons

import android.content.Context

internal object HolidaysSingletonCompanionClosure : (Context) -> HolidaysSingleton {
    override operator fun invoke(arg: Context): HolidaysSingleton {
        return HolidaysSingleton(arg)
    }
}
