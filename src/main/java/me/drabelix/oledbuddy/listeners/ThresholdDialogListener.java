package me.drabelix.oledbuddy.listeners;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import me.drabelix.oledbuddy.R;

/**
 * A tap on a channel's label asks for its threshold as a number. A whole number from 0 to the
 * bar's max sets the bar; any other entry is refused with a message.
 */
public class ThresholdDialogListener implements View.OnClickListener {
    private final SeekBar seekBar;
    private final String message;
    private final Activity activity;

    public ThresholdDialogListener(SeekBar seekBar, String message, Activity activity) {
        this.seekBar = seekBar;
        this.message = message;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        EditText input = new EditText(activity);
        // The keyboard offers digits only, yet the text is still parsed and range-checked below.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(R.string.dialog_ok, (dialog, id) -> setThreshold(input.getText().toString()))
                .setNegativeButton(R.string.dialog_cancel, (dialog, id) -> {})
                .show();
    }

    private void setThreshold(String text) {
        try {
            int value = Integer.parseInt(text);
            // The bounds come from the bar, so "256" is refused on a bar whose max is 255. An
            // empty entry fails parseInt and is refused the same way.
            if (value >= 0 && value <= seekBar.getMax()) {
                // A progress set by code is applied at once by the bar's listener.
                seekBar.setProgress(value);
                return;
            }
        } catch (NumberFormatException ignored) {
            // Refused below, as a value out of range is.
        }
        Toast.makeText(activity, activity.getString(R.string.error_invalid_threshold, seekBar.getMax()), Toast.LENGTH_SHORT).show();
    }
}
