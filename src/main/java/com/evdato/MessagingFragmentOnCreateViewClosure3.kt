package com.evdato

import com.google.common.reflect.TypeToken

class MessagingFragmentOnCreateViewClosure3 : TypeToken<List<String?>?>()
