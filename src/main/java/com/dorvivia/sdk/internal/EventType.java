/*
 * Names three event kinds: one conversion kind and two install kinds.
 */
package com.dorvivia.sdk.internal;

public enum EventType {
    CONVERSION,
    INSTALL,
    INSTALL_ORGANIC
}
