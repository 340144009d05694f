package com.evdato

// The third contact cell's sheet does what the second one's does.
typealias MessagingDetailFragmentThirdContactOptionsListener = MessagingDetailFragmentSecondContactOptionsListener
