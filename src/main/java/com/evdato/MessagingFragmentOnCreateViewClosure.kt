package com.evdato

import com.google.common.reflect.TypeToken

class MessagingFragmentOnCreateViewClosure : TypeToken<Map<Int?, Double?>?>()
