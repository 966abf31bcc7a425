package com.android.launcher3.views;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The launcher's top view: the workspace, the page indicator, the hotseat and sheets such as the
 * grid chooser are its children.
 */
public class BaseDragLayer extends FrameLayout {

    public BaseDragLayer(Context context) {
        super(context);
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
