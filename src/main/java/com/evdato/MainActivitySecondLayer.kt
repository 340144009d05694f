/*
 * An activity that copies four launch extras into fields and then shows the second-layer layout.
 * The three string extras are required, so any launcher must supply all of them.
 */
package com.evdato

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class MainActivitySecondLayer : AppCompatActivity() {
    lateinit var titleView : TextView
    var isSecondLayer = true
    lateinit var noop: String
    lateinit var other_account_identifier: String
    lateinit var firstLayerTruthIdentifier: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the intent has no extras bundle. Each getString below also throws through !!
        // when its key is missing.
        val extras = intent.extras!!
        // An absent key yields false, which overrides the field's default of true.
        this.isSecondLayer = extras.getBoolean("isSecondLayer")
        this.noop = extras.getString("noop")!!
        this.other_account_identifier = extras.getString("other_account_identifier")!!
        this.firstLayerTruthIdentifier = extras.getString("firstLayerTruthIdentifier")!!
        setContentView(R.layout.activity_main_second_layer)

    }
}
