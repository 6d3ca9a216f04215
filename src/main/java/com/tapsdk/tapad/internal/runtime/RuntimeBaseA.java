/*
 * Declares an abstract class with no members, so it holds no state or behavior itself.
 */
package com.tapsdk.tapad.internal.runtime;

public abstract class RuntimeBaseA {
}
