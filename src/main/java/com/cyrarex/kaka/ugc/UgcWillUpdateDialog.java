/*
 * Shows the code passed through the "code" argument after a resource label and ": ". newInstance
 * stores the code in the fragment arguments, and onCreateView reads it back under the same key to
 * fill the text view.
 */
package com.cyrarex.kaka.ugc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.view.KaDialogFragment;

public class UgcWillUpdateDialog extends KaDialogFragment {

    private String mCode;

    public static UgcWillUpdateDialog newInstance(String code) {
        UgcWillUpdateDialog f = new UgcWillUpdateDialog();
        Bundle args = new Bundle();
        args.putString("code", code);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        init();
        // If the bundle has no "code" entry, the label ends in "null", because that is how Java
        // concatenates a null string.
        mCode = getArguments().getString("code");
        final View v = inflater.inflate(R.layout.dialog_ugc_will_update,
                container);

        TextView barCode = (TextView) v.findViewById(R.id.barCode);
        barCode.setText(getResources().getString(R.string.ugc_bar) + ": "
                + mCode);
        return v;
    }
}
