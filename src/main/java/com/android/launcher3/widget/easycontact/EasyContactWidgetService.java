/*
 * Supplies the widget's list: each binding gets an EasyContactRemoteViewsFactory built from the
 * application context and the binding intent.
 */
package com.android.launcher3.widget.easycontact;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class EasyContactWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new EasyContactRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
