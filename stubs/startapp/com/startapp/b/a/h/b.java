/*
 * Stand-in for the StartApp ad SDK, which no package registry serves. It lets the app run here:
 * it shows no ads and reaches no ad server.
 */
package com.startapp.b.a.h;

/** A stage handler of c_2. */
public interface b {

    com.startapp.b.a.d.c_2 a();

    com.startapp.b.a.a.a b();
}
