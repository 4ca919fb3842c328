package com.galtarix.inputmethod.latin;

/**
 * Empty resource id table.
 */
@SuppressWarnings("unused")
public final class UnusedResourceIdsA {

    /**
     * Declares no fields, so instances carry no state.
     */
    public UnusedResourceIdsA() {}
}
