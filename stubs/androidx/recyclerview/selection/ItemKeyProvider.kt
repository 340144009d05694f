// Stand-in for androidx.recyclerview:recyclerview-selection's ItemKeyProvider (not served): maps selection keys to positions.
package androidx.recyclerview.selection

/**
 * Any scope is accepted here, unlike the library, which throws for values other than its two scope
 * constants.
 */
abstract class ItemKeyProvider<K>(val scope: Int) {
    abstract fun getKey(position: Int): K?
    abstract fun getPosition(key: K): Int

    companion object {
        const val SCOPE_MAPPED = 0
    }
}
