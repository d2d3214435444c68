/*
 * Stand-in for EasyFloat's SidePattern (com.lzf.easyfloat, not on Maven Central), written from
 * EpoWriter's calls.
 */
package com.lzf.easyfloat.enums;

public enum SidePattern {
    DEFAULT, LEFT, RIGHT, TOP, BOTTOM, RESULT_HORIZONTAL, RESULT_VERTICAL
}
