/*
 * An empty final class with no members, holding no state or behaviour.
 */
package com.zalvatia.xdroid360;

public final class RecipeRunner$$ExternalSyntheticBackportWithForwarding0 {}
