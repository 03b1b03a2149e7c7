/*
 * Stand-in for the StartApp ad SDK, which no package registry serves. It lets the app run here:
 * it shows no ads and reaches no ad server.
 */
package com.startapp.sdk.adsbase;

/** An ad that the stand-in SDK hands to its listeners; it carries nothing. */
public class Ad {
}
