package com.android.launcher3;

/**
 * A state of the launcher's UI. Its child state tells what sheet it shows inside that state.
 */
public class LauncherState {

    public static final int CHILD_STATE_NONE = 0;
    public static final int CHILD_STATE_GRID_SIZE = 1;

    public static final LauncherState SPRING_LOADED = new LauncherState();

    private int mChildState = CHILD_STATE_NONE;

    public void setChildState(int childState) {
        mChildState = childState;
    }

    public int getChildState() {
        return mChildState;
    }
}
