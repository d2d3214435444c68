/*
 * Stand-in for EasyFloat's ShowPattern (com.lzf.easyfloat, not on Maven Central), written from
 * EpoWriter's calls.
 */
package com.lzf.easyfloat.enums;

public enum ShowPattern {
    CURRENT_ACTIVITY, FOREGROUND, BACKGROUND, ALL_TIME
}
