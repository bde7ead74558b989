/*
 * Mutable holder so a callee can hand back a value through an argument.
 */
package com.solsadex.autolayoutlibrary;

class ETHandle<Type> {
    Type value;

    ETHandle(Type _value) {
        value = _value;
    }
}
