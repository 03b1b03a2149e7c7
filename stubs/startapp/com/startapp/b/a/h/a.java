/*
 * Stand-in for the StartApp ad SDK, which no package registry serves. It lets the app run here:
 * it shows no ads and reaches no ad server.
 */
package com.startapp.b.a.h;

/** The stages that c_2 keeps a handler for. */
public enum a {
    ZERO, ONE, TWO, THREE, FOUR, FIVE
}
