/*
 * Stand-in for the StartApp ad SDK, which no package registry serves. It lets the app run here:
 * it shows no ads and reaches no ad server.
 */
package com.startapp.b.a.h;

class d_2 extends g {
}
