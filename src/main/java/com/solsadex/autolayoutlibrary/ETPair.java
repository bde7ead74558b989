/*
 * Mutable two-field holder, used by ETCut.singleCut to return both halves at once.
 */
package com.solsadex.autolayoutlibrary;

class ETPair<Type1,Type2> {
    ETPair(Type1 first, Type2 second) {
        this.first = first;
        this.second = second;
    }

    public Type1 first = null;
    public Type2 second = null;
}
