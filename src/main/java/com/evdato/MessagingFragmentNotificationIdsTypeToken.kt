/*
 * Guava type token that keeps the map type Map<Int?, Double?>? available at runtime.
 */
package com.evdato

import com.google.common.reflect.TypeToken

class MessagingFragmentNotificationIdsTypeToken : TypeToken<Map<Int?, Double?>?>()
