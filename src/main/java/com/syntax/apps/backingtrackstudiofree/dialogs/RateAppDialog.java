/*
 * Asks the user to rate the app. RATE opens this app's page in a store app, or in a browser if no
 * store app is installed.
 */
package com.syntax.apps.backingtrackstudiofree.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class RateAppDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Please Rate")
                .setMessage("Backing Track Studio needs more user ratings to grow. Please take a minute to rate the app. Thank you!")
                .setPositiveButton("RATE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The page is looked up by this app's own package name, so the link
                        // follows the installed package.
                        String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
                        try {
                            // The market scheme is handled only by a store app. Without one,
                            // startActivity throws ActivityNotFoundException and the web URL below
                            // is used instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    "http://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        // Closes the fragment after either link has been opened.
                        dismiss();
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        return builder.create();
    }
}
