/*
 * Stand-in for EasyFloat (com.lzf.easyfloat, not on Maven Central), written from EpoWriter's
 * calls: show() inflates the layout, hands it to the layout callback, lays it over the activity's
 * content and tells the callbacks.
 */
package com.lzf.easyfloat;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.FloatCallbacks;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.interfaces.OnInvokeView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class EasyFloat {

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        private final Activity activity;
        private int layout;
        private OnInvokeView invokeView;
        private String tag;
        private boolean widthMatch = false;
        private boolean heightMatch = false;
        private int x = 0;
        private int y = 0;
        private int gravity = Gravity.START;
        private OnFloatCallbacks callbacks;
        private FloatCallbacks floatCallbacks;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setLayout(int layout, OnInvokeView invokeView) {
            this.layout = layout;
            this.invokeView = invokeView;
            return this;
        }

        // Over the activity's own content, the float shows while the activity does
        public Builder setShowPattern(ShowPattern showPattern) {
            return this;
        }

        // The float is not dragged here, so it never snaps to a side
        public Builder setSidePattern(SidePattern sidePattern) {
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        // The float view takes no focus of its own
        public Builder hasEditText(boolean hasEditText) {
            return this;
        }

        public Builder setMatchParent(boolean widthMatch, boolean heightMatch) {
            this.widthMatch = widthMatch;
            this.heightMatch = heightMatch;
            return this;
        }

        public Builder setLocation(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder setLayoutChangedGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder registerCallbacks(OnFloatCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder registerCallback(Function1<FloatCallbacks.Builder, Unit> builder) {
            floatCallbacks = new FloatCallbacks();
            builder.invoke(floatCallbacks.builder);
            return this;
        }

        /**
         * EasyFloat puts the float in a window of its own through the WindowManager. This stub
         * instead adds the view to the activity's content, ignores the show pattern, side pattern
         * and edit-text flag, and always reports the float as created.
         */
        public void show() {
            View view = activity.getLayoutInflater().inflate(layout, null);
            if (invokeView != null)
                invokeView.invoke(view);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    widthMatch ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                    heightMatch ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | gravity);
            params.leftMargin = x;
            params.topMargin = y;
            view.setTag(tag);
            activity.addContentView(view, params);
            if (callbacks != null) {
                callbacks.createdResult(true, null, view);
                callbacks.show(view);
            }
            if (floatCallbacks != null && floatCallbacks.builder.createdResult != null)
                floatCallbacks.builder.createdResult.invoke(true, null, view);
        }
    }
}
