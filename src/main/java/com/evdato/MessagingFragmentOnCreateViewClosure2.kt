package com.evdato

import com.google.common.reflect.TypeToken

class MessagingFragmentOnCreateViewClosure2 : TypeToken<List<Map<String, Any>>?>()
