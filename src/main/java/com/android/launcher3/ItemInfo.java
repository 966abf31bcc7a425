package com.android.launcher3;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;

/**
 * An item of the launcher's model: where it stands (container, screen, cell and span) and what it
 * opens.
 */
public class ItemInfo {

    public long id = -1;
    public int itemType;
    public long container = -1;
    public long screenId = -1;
    public int cellX = -1;
    public int cellY = -1;
    public int spanX = 1;
    public int spanY = 1;
    public CharSequence title;
    public Intent intent;
    public UserHandle user = Process.myUserHandle();

    public ComponentName getTargetComponent() {
        return intent == null ? null : intent.getComponent();
    }
}
