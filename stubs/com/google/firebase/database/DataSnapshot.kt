// Stand-in for firebase-database's DataSnapshot: an immutable view of one node of the in-memory tree.
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, private val node: Any?) {
    val value: Any? get() = export(node)

    val children: Iterable<DataSnapshot>
        get() = (node as? Map<*, *>)?.keys?.map { it as String }?.sortedWith(keyOrder)?.map { DataSnapshot(it, node[it]) } ?: emptyList()

    fun child(path: String): DataSnapshot = segments(path).let { DataSnapshot(it.lastOrNull() ?: key, at(node, it)) }

    fun exists() = node != null

    fun hasChild(path: String) = at(node, segments(path)) != null
}
