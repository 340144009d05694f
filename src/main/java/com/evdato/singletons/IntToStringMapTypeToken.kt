/*
 * Anonymous-subclass trick capturing the MutableMap<Int, String> type for Guava's TypeToken.
 */
package com.evdato.singletons

import com.google.common.reflect.TypeToken

class IntToStringMapTypeToken :
    TypeToken<MutableMap<Int, String>>() {}
