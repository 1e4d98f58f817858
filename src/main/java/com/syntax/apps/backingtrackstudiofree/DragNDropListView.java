/*
 * Drives one drag at a time, with dragImage non-null as the flag that a drag is running:
 * ACTION_DOWN on a handle sets it and calls onDragStart, ACTION_MOVE only moves dragY,
 * dispatchDraw paints the copy, and ACTION_UP or ACTION_CANCEL clears it and calls onItemMove.
 * Touches during a drag are consumed, so the ListView neither scrolls nor clicks on them; every
 * other touch reaches ListView. Rows must be given through setDragNDropAdapter, because startsDrag
 * and both callbacks read the adapter field.
 */
package com.syntax.apps.backingtrackstudiofree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.syntax.apps.backingtrackstudiofree.adapters.ReorderableAdapter;

/**
 * A list whose rows are dragged to a new position by the view that the adapter names in
 * getDragHandleId(). A copy of the row follows the finger; the adapter, which is also the drag
 * listener, hides the row itself and reorders on release. Presses elsewhere click and long-click
 * rows as in any ListView.
 */
public class DragNDropListView extends ListView {

    /**
     * As called from onTouchEvent, onItemMove gets INVALID_POSITION as destPosition on a cancel or
     * on a release outside any row.
     */
    public interface DragListener {
        void onItemMove(DragNDropListView listView, View dragView, int initialPosition, int destPosition, long id);
        void onDragStart(DragNDropListView listView, View dragView, int position, long id);
    }

    private ReorderableAdapter adapter;
    private View dragView;
    private Bitmap dragImage;
    private int dragPosition;
    /**
     * touchOffsetY keeps the pressed point of the row under the finger: a press at y 130 on a row
     * whose top is 100 gives 30, so with the finger at y 300 the copy's top is drawn at 270.
     */
    private int dragY, touchOffsetY;

    public DragNDropListView(Context context) {
        super(context);
    }

    public void setDragNDropAdapter(ReorderableAdapter adapter) {
        this.adapter = adapter;
        setAdapter(adapter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX(), y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int position = pointToPosition(x, y);
                if (position != INVALID_POSITION && startsDrag(position, x, y)) {
                    dragPosition = position;
                    // getChildAt counts only the visible rows, so with first visible position 5,
                    // position 7 is child 2.
                    dragView = getChildAt(position - getFirstVisiblePosition());
                    // The copy is drawn before onDragStart, so it shows the row as it was before
                    // the adapter changes it.
                    dragImage = Bitmap.createBitmap(dragView.getWidth(), dragView.getHeight(), Bitmap.Config.ARGB_8888);
                    dragView.draw(new Canvas(dragImage));
                    touchOffsetY = y - dragView.getTop();
                    dragY = y;
                    adapter.onDragStart(this, dragView, position, adapter.getItemId(position));
                    invalidateViews();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragImage != null) {
                    dragY = y;
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragImage != null) {
                    int destination = event.getActionMasked() == MotionEvent.ACTION_UP ? pointToPosition(x, y) : INVALID_POSITION;
                    // Cleared before the callback, so any redraw the callback causes has no
                    // floating copy.
                    dragImage = null;
                    adapter.onItemMove(this, dragView, dragPosition, destination, adapter.getItemId(dragPosition));
                    invalidateViews();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    // True when (x, y) falls on the row's drag handle, the view named by getDragHandleId().
    private boolean startsDrag(int position, int x, int y) {
        View handle = getChildAt(position - getFirstVisiblePosition()).findViewById(adapter.getDragHandleId());
        if (handle == null) return false;
        Rect bounds = new Rect();
        handle.getDrawingRect(bounds);
        // Moves the handle's own drawing rectangle into list coordinates, the frame the event's x
        // and y are in.
        offsetDescendantRectToMyCoords(handle, bounds);
        return bounds.contains(x, y);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragImage != null) {
            // x stays 0, so the copy moves only up and down.
            canvas.drawBitmap(dragImage, 0, dragY - touchOffsetY, null);
        }
    }
}
