/*
 * Stand-in for EasyFloat's Kotlin callback builder (com.lzf.easyfloat, not on Maven Central),
 * written from EpoWriter's calls.
 */
package com.lzf.easyfloat.interfaces;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

public class FloatCallbacks {
    public Builder builder = new Builder();

    public static class Builder {
        public Function3<Boolean, String, View, Unit> createdResult;
        public Function0<Unit> dismiss;

        public void createResult(Function3<Boolean, String, View, Unit> action) {
            createdResult = action;
        }

        public void dismiss(Function0<Unit> action) {
            dismiss = action;
        }
    }
}
