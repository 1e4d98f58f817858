/*
 * Offers to open an email app so the user can send a question. YES builds a send intent with a
 * fixed recipient and subject and shows a chooser, and NO just closes the dialog.
 */
package com.syntax.apps.backingtrackstudiofree.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class FeedbackDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Feedback")
                .setMessage("Please contact me and we will quickly resolve the issue. Would you like to send an email now?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        // The message/rfc822 type limits the chooser to apps that handle email.
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@developer.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Backing Track Studio - question");
                        try {
                            // If no app can handle the intent, the exception is caught and nothing
                            // else happens.
                            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                        } catch (ActivityNotFoundException ex) {
                        }
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    // The dialog dismisses itself after the click, so this handler has nothing
                    // more to do.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        return builder.create();
    }
}
