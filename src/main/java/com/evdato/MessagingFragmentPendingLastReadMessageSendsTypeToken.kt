/*
 * Captures the full generic map type at runtime, which plain class literals lose to erasure.
 */
package com.evdato

import com.google.common.reflect.TypeToken

class MessagingFragmentPendingLastReadMessageSendsTypeToken :
    TypeToken<Map<String?, Map<String, Any?>>>()
