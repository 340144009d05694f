// Stand-in for firebase-database's MutableData: the editable value handed to a Transaction.Handler.
package com.google.firebase.database

class MutableData internal constructor(internal val root: Array<Any?>, private val path: List<String>) {
    val key: String? get() = path.lastOrNull()

    var value: Any?
        get() = export(at(root[0], path))
        set(value) { root[0] = put(root[0], path, normalize(value)) }

    fun child(path: String) = MutableData(root, this.path + segments(path))
}
