package com.android.launcher3.folder;

import android.content.Context;
import android.widget.FrameLayout;

import com.android.launcher3.BubbleTextView;

/**
 * A folder on the home screen: its preview and, below it, its name.
 */
public class FolderIcon extends FrameLayout {

    public BubbleTextView mFolderName;

    public FolderIcon(Context context) {
        super(context);
    }
}
