/*
 * Guava type token that keeps the full generic type List<Map<String, Any>>? available at runtime.
 */
package com.evdato

import com.google.common.reflect.TypeToken

class MessagingFragmentMessagesTypeToken : TypeToken<List<Map<String, Any>>?>()
