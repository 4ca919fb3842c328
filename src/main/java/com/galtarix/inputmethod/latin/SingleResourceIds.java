package com.galtarix.inputmethod.latin;

/**
 * Resource id table with a single entry.
 */
@SuppressWarnings("unused")
public final class SingleResourceIds {

    /**
     * Compile-time constant: callers inline it, so changing it requires rebuilding them.
     */
    public static final int RES_A = 2131558400;

    public SingleResourceIds() {}
}
