/*
 * Holds one widget slot: the contact's ids, name, photo URI, last-update timestamp and cached tile
 * bitmap, with -1 ids marking an empty slot.
 */
package com.android.launcher3.widget.easycontact;

import android.graphics.Bitmap;
import android.text.TextUtils;

public class EasyContactWidgetItem{
    public int position = -1;
    public long id = -1;
    public String name;
    public long rawContactId = -1;
    public long contactId = -1;
    public String photoUri;
    public long lastUpdateTimestamp = -1;
    public Bitmap bitmap;

    public boolean hasPhoto(){
        return !TextUtils.isEmpty(photoUri);
    }

    /**
     * Slots with no contact keep contactId -1; equals also compares contactId alone.
     */
    public boolean isContactItem(){
        return contactId != -1;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof EasyContactWidgetItem){
            EasyContactWidgetItem item = (EasyContactWidgetItem) obj;
            return item.contactId == this.contactId;
        }else {
            return super.equals(obj);
        }
    }
}
