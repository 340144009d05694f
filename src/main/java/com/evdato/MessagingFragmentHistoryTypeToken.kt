package com.evdato

import com.google.common.reflect.TypeToken

class MessagingFragmentHistoryTypeToken internal constructor(): TypeToken<MutableList<Map<String, Any>>>()
