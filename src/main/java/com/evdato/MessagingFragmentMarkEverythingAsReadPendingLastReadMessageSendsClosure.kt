package com.evdato

import com.google.common.reflect.TypeToken

class MessagingFragmentMarkEverythingAsReadPendingLastReadMessageSendsClosure :
    TypeToken<Map<String?, Map<String, Any?>>>()
