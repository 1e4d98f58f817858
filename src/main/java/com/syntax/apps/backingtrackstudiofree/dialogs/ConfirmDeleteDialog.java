/*
 * Asks the user to confirm a deletion and reports the answer through a listener. The caller
 * supplies the title, icon and message in the fragment arguments and sets the listener before
 * showing the dialog.
 */
package com.syntax.apps.backingtrackstudiofree.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ConfirmDeleteDialog extends DialogFragment {

    public interface ConfirmDeleteListener {
        /**
         * Receives true for DELETE and false for CANCEL.
         */
        void onConfirm(boolean confirm);
    }

    private ConfirmDeleteListener listener;

    public void setListener(ConfirmDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Needs an arguments bundle holding the three "confirm dialog" keys. A missing string key
        // gives a null title or message.
        builder.setTitle(getArguments().getString("confirm dialog title"))
                .setIcon(getArguments().getInt("confirm dialog icon"))
                .setMessage(getArguments().getString("confirm dialog message"))
                .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // With no listener set, the button only closes the dialog.
                        if (listener != null) listener.onConfirm(true);
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (listener != null) listener.onConfirm(false);
            }
        });
        return builder.create();
    }
}
