/*
 * Shows the privilege detail screen with static content only, and loads no data. After the base
 * onCreate builds the shared frame, it inflates the privilege layout into lotteryDetailContainer.
 * It then restyles the shared bottom button as a share button and fills the page title and the
 * privilege title and description from string resources.
 */
package com.cyrarex.kaka.catchme.butterflydetail;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyrarex.kaka.R;

public class CMPriviledgeButterflyDetailActivity extends CMBaseButterflyDetailActivity {

    /** Butterfly Detail 页面标题TextView */
    private TextView priviledgeTitleView;
    /** Butterfly Detail 页面介绍TextView */
    private TextView priviledgeDescView;

    /** LayoutInflater */
    private LayoutInflater inflater;

    /**
     * 新建View
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The inherited container, title and button are used right after this call, so it must
        // come first.
        super.onCreate(savedInstanceState);

        inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View childView = inflater.inflate(R.layout.cm_frame_butterfly_detail_kaka_priviledge, null);
        lotteryDetailContainer.addView(childView);

        //修改Button文字及样式
        lotteryDetailButton.setText(R.string.butterfly_detail_btn_share_priviledge);
        lotteryDetailButton.setTextColor(Color.WHITE);
        // The single-argument setTextSize takes scaled pixels, so this is 17sp.
        lotteryDetailButton.setTextSize(17.0f);

        //修改Title内容
        titleView.setText(R.string.butterfly_detail_label_priviledge_activity_title);

        //Butterfly介绍
        priviledgeTitleView = (TextView) findViewById(R.id.butterfly_detail_priviledge_title);
        // These ids must exist in the layout inflated above, since findViewById searches the whole
        // activity.
        priviledgeTitleView.setText(R.string.butterfly_detail_label_priviledge_title);
        priviledgeDescView = (TextView) findViewById(R.id.butterfly_detail_priviledge_desc);
        priviledgeDescView.setText(R.string.butterfly_detail_label_priviledge_desc);
    }
}
