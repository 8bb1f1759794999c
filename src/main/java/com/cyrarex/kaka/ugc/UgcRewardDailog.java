/*
 * Shows a reward count. newInstance stores the count under "count", and onCreateView reads it back
 * to fill two resource format strings. The first string gets the count itself and the second gets
 * the count times 100.
 */
package com.cyrarex.kaka.ugc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.view.KaDialogFragment;

public class UgcRewardDailog extends KaDialogFragment {

    private int mRewardCount;

    public static UgcRewardDailog newInstance(int reward) {
        UgcRewardDailog f = new UgcRewardDailog();
        Bundle args = new Bundle();
        args.putInt("count", reward);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRewardCount = getArguments().getInt("count");
        init();
        View v = inflater.inflate(R.layout.dialog_ugc_reward, container);
        final TextView rewardVerified = (TextView) v
                .findViewById(R.id.ugc_reward_verified);
        final TextView rewardGranted = (TextView) v
                .findViewById(R.id.ugc_reward_granted);

        String toastVerfied = String.format(getActivity().getResources()
                .getString(R.string.ugc_reward_has_verified), mRewardCount);
        rewardVerified.setText(toastVerfied);
        // For example, a reward of 3 gives a verified message formatted with 3 and a granted
        // message formatted with 300. The product is computed in int arithmetic.
        String toastGranted = String
                .format(getActivity().getResources().getString(
                        R.string.ugc_reward_has_granted),
                        (mRewardCount * 100));
        rewardGranted.setText(toastGranted);
        return v;
    }
}
