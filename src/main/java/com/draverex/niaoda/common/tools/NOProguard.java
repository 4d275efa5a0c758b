/*
 * Empty marker interface: it declares no members, so implementing it only tags a class by type.
 */
package com.draverex.niaoda.common.tools;

public interface NOProguard {
    // do not obfuscation or shrink this class.
}
