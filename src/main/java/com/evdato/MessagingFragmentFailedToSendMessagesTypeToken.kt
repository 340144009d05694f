package com.evdato

import com.google.common.reflect.TypeToken

class MessagingFragmentFailedToSendMessagesTypeToken : TypeToken<List<Map<String, Any>>?>()
