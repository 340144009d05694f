package com.evdato.singletons

import android.content.Context

internal object RealTimeDatabaseSingletonCompanionClosure :
    (Context) -> RealTimeDatabaseSingleton {
    override fun invoke(p1: Context): RealTimeDatabaseSingleton = RealTimeDatabaseSingleton(p1)
}
