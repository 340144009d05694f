package com.evdato

import com.google.common.reflect.TypeToken

class MessagingFragmentSendReadTruthPendingLastReadMessageSendsClosure internal constructor(): TypeToken<MutableMap<String, Map<String, Any>>>()
