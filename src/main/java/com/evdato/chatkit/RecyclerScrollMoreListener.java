/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.evdato.chatkit;

class RecyclerScrollMoreListener {
}
