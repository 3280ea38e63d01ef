/*
 * Supplies the widget's collection views through a QuadListRemoteViewsFactory built with the
 * application context and the binding intent.
 */
package com.lanvovik.ike.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class TaskListWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new QuadListRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
