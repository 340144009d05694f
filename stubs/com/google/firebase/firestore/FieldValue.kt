// Stand-in for firebase-firestore's FieldValue: sentinels resolved against the stored field when a document is written.
package com.google.firebase.firestore

abstract class FieldValue internal constructor() {
    internal abstract fun applyTo(current: Any?): Any?

    companion object {
        internal val DELETED = Any()

        @JvmStatic fun delete(): FieldValue = object : FieldValue() {
            override fun applyTo(current: Any?) = DELETED
        }

        @JvmStatic fun arrayUnion(vararg elements: Any?): FieldValue = object : FieldValue() {
            override fun applyTo(current: Any?) =
                elements.map(::normalize).fold(current as? List<*> ?: emptyList<Any?>()) { list, e -> if (e in list) list else list + e }
        }

        @JvmStatic fun arrayRemove(vararg elements: Any?): FieldValue = object : FieldValue() {
            override fun applyTo(current: Any?) = (current as? List<*> ?: emptyList<Any?>()) - elements.map(::normalize).toSet()
        }
    }
}
