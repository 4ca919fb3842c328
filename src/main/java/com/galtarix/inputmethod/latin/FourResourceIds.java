/*
 * Holds four public int constants, set in rising order from RES_A to RES_D, and an empty public
 * constructor.
 */
package com.galtarix.inputmethod.latin;

/**
 * Resource id table with four entries.
 */
@SuppressWarnings("unused")
public final class FourResourceIds {

    public static final int RES_A = 2131623936;
    public static final int RES_B = 2131623938;
    public static final int RES_C = 2131623947;
    public static final int RES_D = 2131623948;

    public FourResourceIds() {}
}
