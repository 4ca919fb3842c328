/*
 * Holds 145 public static final int constants and an empty public constructor, with no other state
 * or behaviour. Each constant is set from a literal, so the compiler copies its value into every
 * class that reads it. A changed value therefore reaches those classes only after they are
 * recompiled. Declaration order differs from value order: sorted by value, the groups run a–z,
 * A–Z, a0–z0, A0–Z0, a1–z1, then A1–O1. Within each group the values rise with the letters, so all
 * 145 values are distinct.
 */
package com.galtarix.inputmethod.latin;

/**
 * Resource id table.
 */
@SuppressWarnings("unused")
public final class LargeResourceIds {

    /**
     * RES_A to RES_Z rise from 2131689625 to 2131689751. Steps between neighbours vary from 1
     * (RES_D to RES_E) to 53 (RES_F to RES_G), so no entry can be derived from another by a fixed
     * offset.
     */
    public static final int RES_A = 2131689625;
    public static final int RES_B = 2131689627;
    public static final int RES_C = 2131689648;
    public static final int RES_D = 2131689654;
    public static final int RES_E = 2131689655;
    public static final int RES_F = 2131689656;
    public static final int RES_G = 2131689709;
    public static final int RES_H = 2131689711;
    public static final int RES_I = 2131689714;
    public static final int RES_J = 2131689715;
    public static final int RES_K = 2131689716;
    public static final int RES_L = 2131689717;
    public static final int RES_M = 2131689718;
    public static final int RES_N = 2131689719;
    public static final int RES_O = 2131689720;
    public static final int RES_P = 2131689721;
    public static final int RES_Q = 2131689722;
    public static final int RES_R = 2131689730;
    public static final int RES_S = 2131689731;
    public static final int RES_T = 2131689732;
    public static final int RES_U = 2131689733;
    public static final int RES_V = 2131689735;
    public static final int RES_W = 2131689737;
    public static final int RES_X = 2131689739;
    public static final int RES_Y = 2131689740;
    public static final int RES_Z = 2131689751;
    /**
     * RES_a to RES_z run from 2131689472 to 2131689621. RES_z sits below RES_A (2131689625), so
     * RES_a is the smallest value in the class even though it is declared after RES_Z.
     */
    public static final int RES_a = 2131689472;
    public static final int RES_b = 2131689500;
    public static final int RES_c = 2131689501;
    public static final int RES_d = 2131689504;
    public static final int RES_e = 2131689505;
    public static final int RES_f = 2131689507;
    public static final int RES_g = 2131689514;
    public static final int RES_h = 2131689515;
    public static final int RES_i = 2131689523;
    public static final int RES_j = 2131689524;
    public static final int RES_k = 2131689526;
    public static final int RES_l = 2131689527;
    /**
     * Between RES_l (2131689527) and RES_m (2131689584) there is a gap of 57, the largest step
     * inside the lowercase group.
     */
    public static final int RES_m = 2131689584;
    public static final int RES_n = 2131689585;
    public static final int RES_o = 2131689586;
    public static final int RES_p = 2131689589;
    public static final int RES_q = 2131689593;
    public static final int RES_r = 2131689594;
    public static final int RES_s = 2131689595;
    public static final int RES_t = 2131689596;
    public static final int RES_u = 2131689597;
    public static final int RES_v = 2131689599;
    public static final int RES_w = 2131689610;
    public static final int RES_x = 2131689611;
    public static final int RES_y = 2131689612;
    public static final int RES_z = 2131689621;
    /**
     * RES_A0 to RES_Z0 run from 2131690021 to 2131690047 and step by exactly 1 each time, except
     * RES_C0 to RES_D0, which steps by 2 (2131690023 to 2131690025).
     */
    public static final int RES_A0 = 2131690021;
    public static final int RES_B0 = 2131690022;
    public static final int RES_C0 = 2131690023;
    public static final int RES_D0 = 2131690025;
    public static final int RES_E0 = 2131690026;
    public static final int RES_F0 = 2131690027;
    public static final int RES_G0 = 2131690028;
    public static final int RES_H0 = 2131690029;
    public static final int RES_I0 = 2131690030;
    public static final int RES_J0 = 2131690031;
    public static final int RES_K0 = 2131690032;
    public static final int RES_L0 = 2131690033;
    public static final int RES_M0 = 2131690034;
    public static final int RES_N0 = 2131690035;
    public static final int RES_O0 = 2131690036;
    public static final int RES_P0 = 2131690037;
    public static final int RES_Q0 = 2131690038;
    public static final int RES_R0 = 2131690039;
    public static final int RES_S0 = 2131690040;
    public static final int RES_T0 = 2131690041;
    public static final int RES_U0 = 2131690042;
    public static final int RES_V0 = 2131690043;
    public static final int RES_W0 = 2131690044;
    public static final int RES_X0 = 2131690045;
    public static final int RES_Y0 = 2131690046;
    public static final int RES_Z0 = 2131690047;
    /**
     * RES_a0 to RES_z0 fill the range between the RES_Z and RES_A0 groups: RES_a0 is RES_Z plus 1
     * (2131689752) and RES_z0 is RES_A0 minus 1 (2131690020).
     */
    public static final int RES_a0 = 2131689752;
    public static final int RES_b0 = 2131689766;
    public static final int RES_c0 = 2131689772;
    public static final int RES_d0 = 2131689795;
    public static final int RES_e0 = 2131689796;
    public static final int RES_f0 = 2131689797;
    public static final int RES_g0 = 2131689798;
    public static final int RES_h0 = 2131689799;
    public static final int RES_i0 = 2131689807;
    public static final int RES_j0 = 2131689809;
    public static final int RES_k0 = 2131689837;
    public static final int RES_l0 = 2131689844;
    public static final int RES_m0 = 2131689846;
    public static final int RES_n0 = 2131689847;
    public static final int RES_o0 = 2131689848;
    public static final int RES_p0 = 2131689849;
    public static final int RES_q0 = 2131689851;
    public static final int RES_r0 = 2131689852;
    public static final int RES_s0 = 2131689853;
    public static final int RES_t0 = 2131689855;
    public static final int RES_u0 = 2131689856;
    public static final int RES_v0 = 2131689857;
    public static final int RES_w0 = 2131689859;
    public static final int RES_x0 = 2131689860;
    public static final int RES_y0 = 2131689869;
    /**
     * RES_z0 jumps 151 above RES_y0 (2131689869 to 2131690020), the widest step in this group.
     */
    public static final int RES_z0 = 2131690020;
    /**
     * RES_A1 to RES_O1 are 15 entries, from 2131690955 to 2131691002. RES_O1 is the largest value
     * in the class.
     */
    public static final int RES_A1 = 2131690955;
    public static final int RES_B1 = 2131690956;
    public static final int RES_C1 = 2131690957;
    public static final int RES_D1 = 2131690958;
    public static final int RES_E1 = 2131690959;
    public static final int RES_F1 = 2131690976;
    public static final int RES_G1 = 2131690980;
    public static final int RES_H1 = 2131690982;
    public static final int RES_I1 = 2131690988;
    public static final int RES_J1 = 2131690991;
    public static final int RES_K1 = 2131690993;
    public static final int RES_L1 = 2131690994;
    public static final int RES_M1 = 2131690997;
    public static final int RES_N1 = 2131691001;
    public static final int RES_O1 = 2131691002;
    /**
     * RES_a1 follows RES_Z0 by exactly 1 (2131690048). RES_a1 to RES_m1 then rise by 1 each, up to
     * 2131690060.
     */
    public static final int RES_a1 = 2131690048;
    public static final int RES_b1 = 2131690049;
    public static final int RES_c1 = 2131690050;
    public static final int RES_d1 = 2131690051;
    public static final int RES_e1 = 2131690052;
    public static final int RES_f1 = 2131690053;
    public static final int RES_g1 = 2131690054;
    public static final int RES_h1 = 2131690055;
    public static final int RES_i1 = 2131690056;
    public static final int RES_j1 = 2131690057;
    public static final int RES_k1 = 2131690058;
    public static final int RES_l1 = 2131690059;
    public static final int RES_m1 = 2131690060;
    /**
     * RES_n1 jumps 824 above RES_m1, to 2131690884. From here to RES_z1 (2131690954) the steps are
     * uneven, and RES_z1 ends exactly 1 below RES_A1.
     */
    public static final int RES_n1 = 2131690884;
    public static final int RES_o1 = 2131690885;
    public static final int RES_p1 = 2131690886;
    public static final int RES_q1 = 2131690888;
    public static final int RES_r1 = 2131690889;
    public static final int RES_s1 = 2131690919;
    public static final int RES_t1 = 2131690920;
    public static final int RES_u1 = 2131690923;
    public static final int RES_v1 = 2131690927;
    public static final int RES_w1 = 2131690940;
    public static final int RES_x1 = 2131690945;
    public static final int RES_y1 = 2131690950;
    public static final int RES_z1 = 2131690954;

    /**
     * Every member is static, so an instance carries no state; constructing one does nothing
     * beyond the allocation.
     */
    public LargeResourceIds() {}
}
