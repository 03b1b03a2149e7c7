/*
 * Stand-in for the StartApp ad SDK, which no package registry serves. It lets the app run here:
 * it shows no ads and reaches no ad server.
 */
package com.startapp.b.a.h;

/** The stage handler that c_2 registers for ZERO; f, e_2 and d_2 are the same for later stages. */
class g implements b {

    @Override
    public com.startapp.b.a.d.c_2 a() {
        return new com.startapp.b.a.d.c_2();
    }

    @Override
    public com.startapp.b.a.a.a b() {
        return new com.startapp.b.a.a.a();
    }
}
