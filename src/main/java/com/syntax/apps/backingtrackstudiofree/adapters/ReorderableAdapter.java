/*
 * Combines a list adapter with drag callbacks and names the view that starts a drag.
 */
package com.syntax.apps.backingtrackstudiofree.adapters;

import android.widget.ListAdapter;

import com.syntax.apps.backingtrackstudiofree.DragNDropListView;

public interface ReorderableAdapter extends ListAdapter, DragNDropListView.DragListener{
    public int getDragHandleId();
}
