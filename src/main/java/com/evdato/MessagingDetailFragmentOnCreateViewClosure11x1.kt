package com.evdato

// no-op callback
internal object MessagingDetailFragmentOnCreateViewClosure11x1 : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
    }
}
