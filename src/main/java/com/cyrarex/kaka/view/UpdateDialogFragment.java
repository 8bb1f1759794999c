/*
 * Shows an update prompt built from a version name, download URL, version code and description
 * carried in the arguments bundle. newInstance packs these values, and onCreateView unpacks them,
 * fills the layout and wires the two buttons: confirm opens the URL, cancel records the version
 * code in preferences.
 */
package com.cyrarex.kaka.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrarex.kaka.R;

public class UpdateDialogFragment extends KaDialogFragment {

    private String mNewVer;
    private String mDownloadUrl;
    private int    mVersionCode;
    private String mDescStr;

    /**
     * The values go into the arguments bundle so they survive fragment recreation; the keys must
     * match those read in onCreateView.
     */
    public static UpdateDialogFragment newInstance(final String newVersion, final String downloadUrl, final int versionCode, final String description) {
        final UpdateDialogFragment f = new UpdateDialogFragment();
        final Bundle args = new Bundle();
        args.putString("newVersion", newVersion);
        args.putString("downloadUrl", downloadUrl);
        args.putInt("versionCode", versionCode);
        args.putString("description", description);

        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        mNewVer = getArguments().getString("newVersion");
        mDownloadUrl = getArguments().getString("downloadUrl");
        mVersionCode = getArguments().getInt("versionCode");
        mDescStr = getArguments().getString("description");

        init();
        final View v = inflater.inflate(R.layout.dialog_update, container);
        final TextView tv = (TextView) v.findViewById(R.id.update_new_version);
        // The version name fills the find_new_version format string; String.valueOf prints a null
        // name as "null" rather than failing.
        tv.setText(String.format(getActivity().getResources()
                .getString(R.string.find_new_version), String.valueOf(mNewVer)));

        final TextView descTextView = (TextView) v.findViewById(R.id.new_version_desc_textview);
        descTextView.setText(mDescStr);
        v.findViewById(R.id.update_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // ACTION_VIEW lets whichever app handles the URL's scheme open it, and the dialog
                // closes after the activity starts.
                final Uri uri = Uri.parse(mDownloadUrl);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                dismiss();
            }
        });
        v.findViewById(R.id.update_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Declining stores the offered code under "versioncode" in the private (mode 0)
                // "version" preferences; commit writes synchronously before dismissal.
                final SharedPreferences.Editor sp = getActivity().getSharedPreferences(
                        "version", 0).edit();
                sp.putInt("versioncode", mVersionCode);
                sp.commit();
                dismiss();
            }
        });
        return v;
    }

}
