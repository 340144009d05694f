package com.evdato

var message_identifier: String? = null
var truth_identifier: String? = null
var open_message_detail = false
