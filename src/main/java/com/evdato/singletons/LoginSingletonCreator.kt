/*
 * Function object that constructs a LoginSingleton from a Context.
 */
package com.evdato.singletons

import android.content.Context

internal object LoginSingletonCreator : (Context) -> LoginSingleton {
    override fun invoke(context: Context): LoginSingleton = LoginSingleton(context)
}
