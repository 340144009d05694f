package com.evdato.singletons

import android.content.Context

internal object LoginSingletonCompanionClosure : (Context) -> LoginSingleton {
    override fun invoke(p1: Context): LoginSingleton = LoginSingleton(p1)
}
