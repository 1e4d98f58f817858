/*
 * Collects a name for a new playlist through a single text field and passes the text to a listener
 * when the user presses OK. CANCEL only closes the dialog.
 */
package com.syntax.apps.backingtrackstudiofree.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

public class PlaylistNameDialog extends DialogFragment {

    public interface PlaylistNameListener {
        void onNameEntered(String name);
    }

    private PlaylistNameListener listener;
    /**
     * Kept as a field so that the OK handler reads the text when the button is clicked, not when
     * the dialog is built.
     */
    private EditText nameInput;

    public void setListener(PlaylistNameListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because AlertDialog places the view itself through setView.
        View view = getActivity().getLayoutInflater()
                .inflate(com.syntax.apps.backingtrackstudiofree.R.layout.dialog_text_input, null);
        nameInput = (EditText) view.findViewById(com.syntax.apps.backingtrackstudiofree.R.id.editText);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("New Playlist")
                .setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Passes the raw text, which may be empty or contain spaces, because no
                        // checks are made here.
                        if (listener != null) listener.onNameEntered(nameInput.getText().toString());
                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        return builder.create();
    }
}
