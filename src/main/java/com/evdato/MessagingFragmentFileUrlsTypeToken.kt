package com.evdato

import com.google.common.reflect.TypeToken

class MessagingFragmentFileUrlsTypeToken : TypeToken<List<String?>?>()
