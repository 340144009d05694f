/*
 * Guava type token that captures MutableMap<String, Map<String, Any>> at runtime; its constructor
 * is internal.
 */
package com.evdato

import com.google.common.reflect.TypeToken

class MessagingFragmentPendingReadTruthSendsTypeToken internal constructor(): TypeToken<MutableMap<String, Map<String, Any>>>()
