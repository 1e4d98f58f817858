package com.syntax.apps.backingtrackstudiofree.dialogs;

import android.content.Context;

public class TrackErrorDialog {

    /**
     * Shows a fixed message and title; the context must be one that can host a dialog, such as an
     * Activity.
     */
    public static void showLoadError(final Context context) {
        android.support.v7.a.d.a builder = new android.support.v7.a.d.a(context);
        builder.b("This track has been renamed, moved or deleted.");
        builder.a("Could not load file");
        builder.b().show();
    }
}
