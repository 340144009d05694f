package com.evdato

import com.google.common.reflect.TypeToken

//type token used to deserialize a map of String to Double.
class StringToDoubleMapTypeToken internal constructor() : TypeToken<Map<String, Double>>()
