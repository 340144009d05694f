package com.evdato

import com.google.common.reflect.TypeToken

class MessagingFragmentOnCreateViewClosure4 : TypeToken<List<Map<String, Any>>?>()
