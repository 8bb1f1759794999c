/*
 * Builds a vertical card in code: a dotted divider, a single-line tip, a centred row with a coupon
 * label and a Jifenbao label, and a closing divider. The constructor creates every view through
 * init. setTip and setRebate then fill in each label or hide it.
 */
package com.cyrarex.kaka.privilege;

import android.content.Context;
import android.graphics.Color;
import android.taobao.util.StringUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrarex.kaka.R;

public class PrivilegeCard extends LinearLayout {

	// 文字提示
	private TextView mTvTips;

	// 返优惠券
	private TextView mTvYhj;

	// 返集分宝
	private TextView mTvFl;

	public PrivilegeCard(Context context) {
		super(context);
		init(context);
	}

	/**
	 * A null or empty tip collapses the line with GONE, so it takes no space.
	 */
	public void setTip(final String tip) {
		if (tip != null && tip.length() != 0) {
			mTvTips.setText(tip);
		} else {
			mTvTips.setVisibility(View.GONE);
		}
	}

	/**
	 * Each label is hidden when its value is empty. The coupon label gets a 10-pixel right margin
	 * only when both labels show, which separates them. For example, fl "5" displays as 约送5个集分宝.
	 */
	public void setRebate(final String yhj, final String fl) {

		if (StringUtils.isEmpty(yhj)) {
			mTvYhj.setVisibility(View.GONE);
		} else {
			mTvYhj.setText(yhj);
			if (!StringUtils.isEmpty(fl)) {
				LinearLayout.LayoutParams params = (LayoutParams) mTvYhj
						.getLayoutParams();
				params.setMargins(0, 0, 10, 0);
				mTvYhj.setLayoutParams(params);
			}
		}
		if (StringUtils.isEmpty(fl)) {
			mTvFl.setVisibility(View.GONE);
		} else {
			mTvFl.setText(String.format("约送%s个集分宝", fl));
		}
	}

	private void init(Context context) {
		this.setOrientation(LinearLayout.VERTICAL);
		ImageView ivDottedLine = new ImageView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ivDottedLine.setImageResource(R.drawable.dotted_line);
		this.addView(ivDottedLine, lp);

		mTvTips = new TextView(context);
		// Text size is in scaled pixels, while the setMargins values below are raw pixels.
		mTvTips.setTextSize(14);
		mTvTips.setTextColor(Color.BLACK);
		mTvTips.setSingleLine(true);
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		lp.setMargins(15, 20, 15, 0);
		this.addView(mTvTips, lp);

		LinearLayout lv = new LinearLayout(context);
		lv.setOrientation(LinearLayout.HORIZONTAL);
		mTvYhj = new TextView(context);

		mTvYhj.setBackgroundResource(R.drawable.yhj_md);
		mTvYhj.setTextColor(Color.WHITE);
		// Bottom padding together with bottom-centre gravity puts the text at the foot of the
		// background drawable.
		mTvYhj.setPadding(0, 0, 0, 15);
		mTvYhj.setTextSize(12.0F);
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mTvYhj.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		lv.addView(mTvYhj, lp);

		mTvFl = new TextView(context);
		mTvFl.setBackgroundResource(R.drawable.fl_md);
		mTvFl.setTextColor(Color.WHITE);
		mTvFl.setPadding(0, 0, 0, 15);
		mTvFl.setTextSize(12.0F);
		mTvFl.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lv.addView(mTvFl, lp);

		// The row wraps its content and is centred, so it shrinks to the labels that remain
		// visible.
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.setMargins(15, 20, 15, 20);
		this.addView(lv, lp);

		ivDottedLine = new ImageView(context);
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		ivDottedLine.setImageResource(R.drawable.dotted_line);
		this.addView(ivDottedLine, lp);
	}
}
