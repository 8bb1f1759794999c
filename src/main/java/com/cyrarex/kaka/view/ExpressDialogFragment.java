package com.cyrarex.kaka.view;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.db.KakaDbAdapter;
import com.cyrarex.kaka.express.ExpressCodeResolver;
import com.cyrarex.kaka.express.ExpressResult;

import java.util.ArrayList;

/**
 * Dialog for a code that may be an express (parcel) number. Type 0: no express data was found,
 * only the code is shown. Type 1: one row per ExpressResult found; a tap asks the host to show
 * its progress dialog and hands the result with the host's handler to ExpressCodeResolver, which
 * answers there with the order or trace, or with a login request.
 */
public class ExpressDialogFragment extends KaDialogFragment {

    /** The hosts' handlers show their progress dialog on this message. */
    private static final int MSG_SHOW_PROGRESS = 7;

    /**
     * Kept in fields, not in the arguments Bundle. A fragment the system recreates has them null.
     */
    private Handler mHandler;
    /**
     * The list is untyped. Each element is cast to ExpressResult, so any other type throws
     * ClassCastException.
     */
    private ArrayList<?> mResults;

    /**
     * @param handler the host's handler for the resolver's answers (null for type 0)
     * @param code the scanned code
     * @param results the ExpressResult list (null for type 0)
     * @param type 0 nothing found, 1 results found
     * @param addHistory whether the code is recorded in history (type 13); false when it was
     *            opened from history
     */
    public static ExpressDialogFragment newInstance(Handler handler, String code,
            ArrayList<?> results, int type, boolean addHistory) {
        ExpressDialogFragment f = new ExpressDialogFragment();
        f.mHandler = handler;
        f.mResults = results;
        Bundle args = new Bundle();
        args.putString("code", code);
        args.putInt("type", type);
        args.putBoolean("addHistory", addHistory);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        String code = getArguments().getString("code");
        int type = getArguments().getInt("type");

        init();

        View v = inflater.inflate(R.layout.dialog_express, container);
        ((TextView) v.findViewById(R.id.txt_express_title)).setText(R.string.unkown_code_as_express);
        ((TextView) v.findViewById(R.id.unkown_code)).setText(getString(R.string.express_no) + code);
        ((TextView) v.findViewById(R.id.txt_express_select)).setText(
                type == 1 ? R.string.express_code_type1 : R.string.express_code_type0);

        LinearLayout rows = (LinearLayout) v.findViewById(R.id.express_container);
        // Type 0, or a null list, shows only the code and the type-0 text.
        if (type == 1 && mResults != null) {
            // 12 dp in pixels: 24 at density 2.
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            for (Object item : mResults) {
                final ExpressResult result = (ExpressResult) item;
                TextView row = new TextView(getActivity());
                row.setPadding(padding, padding, padding, padding);
                row.setText(result.companyName);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                        // Sent before the resolver starts, so on the same handler the progress
                        // message comes before any answer.
                        mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
                        new ExpressCodeResolver().handleTaoExpress(result, getActivity(), mHandler);
                    }
                });
                rows.addView(row);
            }
        }

        // Skipped when the dialog was opened from history, so a code is not recorded again from
        // its own entry.
        if (getArguments().getBoolean("addHistory")) {
            KakaDbAdapter.getInstance().addHistory(13, getString(R.string.express_info), code,
                    code, null, null);
        }
        return v;
    }
}
