/*
 * Shows a message-only dialog saying the selected track's file could not be loaded. It has no
 * buttons, so back or an outside tap closes it.
 */
package com.syntax.apps.backingtrackstudiofree.dialogs;

import android.content.Context;

public class TrackErrorDialog {

    public static void showLoadError(final Context context) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setMessage("This track has been renamed, moved or deleted.");
        builder.setTitle("Could not load file");
        builder.create().show();
    }
}
