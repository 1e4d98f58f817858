/*
 * Lets the user choose a scroll speed from 1 to 5 on a seek bar and reports it to a listener. The
 * current speed must be passed in the arguments under SPEED_KEY.
 */
package com.syntax.apps.backingtrackstudiofree.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.SeekBar;

public class ScrollSpeedDialog extends DialogFragment {

    /**
     * Argument key under which the caller stores the current speed.
     */
    public static String SPEED_KEY = "bar position";

    public interface ScrollSpeedListener {
        void onSpeedSelected(int speed);
    }

    private ScrollSpeedListener listener;

    public void setListener(ScrollSpeedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back or an outside tap closes the dialog without calling the listener, so only OK
        // reports a speed.
        setCancelable(true);

        View view = getActivity().getLayoutInflater()
                .inflate(com.syntax.apps.backingtrackstudiofree.R.layout.dialog_scroll_speed, null);

        final SeekBar seekBar = (SeekBar) view.findViewById(com.syntax.apps.backingtrackstudiofree.R.id.mSeekBar);
        // Positions 0 to 4 map to speeds 1 to 5.
        seekBar.setMax(4);
        // For example, speed 3 becomes progress 2. A missing key reads as 0, which gives -1, and
        // the seek bar clamps that to 0.
        seekBar.setProgress(getArguments().getInt(SPEED_KEY) - 1);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Set scroll speed")
                .setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Undoes the offset, so progress 4 reports speed 5.
                        if (listener != null) listener.onSpeedSelected(seekBar.getProgress() + 1);
                    }
                });
        return builder.create();
    }
}
