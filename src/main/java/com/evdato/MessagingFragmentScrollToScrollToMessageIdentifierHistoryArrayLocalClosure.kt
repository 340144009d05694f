package com.evdato

import com.google.common.reflect.TypeToken

class MessagingFragmentScrollToScrollToMessageIdentifierHistoryArrayLocalClosure internal constructor(): TypeToken<MutableList<Map<String, Any>>>()
