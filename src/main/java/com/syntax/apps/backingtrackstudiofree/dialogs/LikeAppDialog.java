/*
 * Asks whether the user likes the app and passes the yes or no answer to a listener. The listener
 * is either set by the caller or taken from the host activity when the dialog is rebuilt without
 * one.
 */
package com.syntax.apps.backingtrackstudiofree.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class LikeAppDialog extends DialogFragment {

    public interface LikeAppListener {
        /**
         * Receives true for YES and false for NO.
         */
        void onAnswer(boolean yes);
    }

    private LikeAppListener listener;

    public void setListener(LikeAppListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog rebuilt after a rotation has lost its listener; its activity is that listener.
        if (listener == null) listener = (LikeAppListener) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Dear User")
                .setMessage("Do you like using Backing Track Studio?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // By this point the listener is never null: it comes from setListener or
                        // from the host activity, which must implement LikeAppListener for the
                        // cast above to succeed.
                        listener.onAnswer(true);
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        listener.onAnswer(false);
                    }
                });
        return builder.create();
    }
}
