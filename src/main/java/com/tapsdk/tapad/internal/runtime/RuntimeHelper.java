/*
 * Empty abstract class with no members or behavior.
 */
package com.tapsdk.tapad.internal.runtime;

public abstract class RuntimeHelper {

}
