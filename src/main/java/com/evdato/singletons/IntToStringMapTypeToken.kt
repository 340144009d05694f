package com.evdato.singletons

import com.google.common.reflect.TypeToken

class LoginSingletonClearTruthRequestNotificationForSenderIdentifierTruthRequestNotificationIdsClosure :
    TypeToken<MutableMap<Int, String>>() {}
