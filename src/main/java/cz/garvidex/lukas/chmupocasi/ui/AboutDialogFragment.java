/*
 * Builds the about dialog from string resources whenever the fragment creates its dialog. The OK
 * button has no listener and only closes it.
 */
package cz.garvidex.lukas.chmupocasi.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import cz.garvidex.lukas.chmupocasi.R;

/**
 * Dialog with the application's name and a short text about it.
 */
public class AboutDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.about_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
