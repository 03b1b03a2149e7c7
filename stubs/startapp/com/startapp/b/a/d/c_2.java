/*
 * Stand-in for the StartApp ad SDK, which no package registry serves. It lets the app run here:
 * it shows no ads and reaches no ad server.
 */
package com.startapp.b.a.d;

/** What a stage handler's a() gives; the stand-in carries nothing in it. */
public class c_2 {
}
