/*
 * Shows a plain dialog that explains the demo's playback limit. PURCHASE opens the store listing
 * of the full-version package.
 */
package com.syntax.apps.backingtrackstudiofree.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class FullVersionDialog {

    /**
     * Builds and shows the dialog at once. The context must be able to host a dialog and start
     * activities.
     */
    public static void show(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Get Full Version")
                .setMessage("In this demo app playback time is limited to first 20 seconds. You can buy full version at Google Play store.")
                .setPositiveButton("PURCHASE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // open link in Google Play store
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" +
                                "com.syntax.apps.backingtrackstudio")));

                        dialogInterface.dismiss();
                    }
                }).setNegativeButton("CLOSE", null);
        builder.create().show();
    }

}
