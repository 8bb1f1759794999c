/*
 * Checks that sharing to SharePlatform.Weixin through ShareAPI sends a web-page message whose link
 * carries a ut_sk tracking parameter. The test installs the com.tencent.mm package so Weixin is
 * listed first. It captures the ShareListener the API sets on the view, picks that entry, and
 * reads the last request recorded by WXAPIFactory.
 */
package com.ut.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.taobao.statistic.TBS;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.ut.share.data.ShareAppInfo;
import com.ut.share.view.ShareListener;
import com.ut.share.view.ShareView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareAPITest {

    @Test
    public void weixinGetsTheTrackedLinkWithTheParameterBeforeTheAnchor() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(weixin);
        final List<ShareAppInfo> shown = new ArrayList<ShareAppInfo>();
        final ShareListener[] listener = new ShareListener[1];
        // A ShareView that keeps the listener and the listed apps, so the test can act in place of
        // the user.
        ShareView view = new ShareView() {
            public void setShareListener(ShareListener l) {
                listener[0] = l;
            }

            public void makeView(String title, List<ShareAppInfo> list) {
                shown.addAll(list);
            }
        };

        // The link has both a query and an anchor, so the parameter must go between them.
        new ShareAPI(activity, "Page", view, "wx-app").shareWithView("Title", "see http://a.cn/x",
                "Title", null, "http://a.cn/x?id=1#top");
        assertEquals(SharePlatform.Weixin, shown.get(0).getSpt());
        listener[0].onShare(shown.get(0));
        ShadowLooper.idleMainLooper();

        SendMessageToWX.Req req = WXAPIFactory.SENT_REQUESTS.get(WXAPIFactory.SENT_REQUESTS.size() - 1);
        // Tracking value: '1.', the utsid, the platform and the page name joined by dots, then
        // URL-encoded.
        String tracking = "ut_sk=" + URLEncoder.encode("1." + TBS.Adv.getUtsid() + ".Weixin.Page", "UTF-8");
        // The parameter joins the existing query with & and stays before #top. In the description,
        // the link without a query gets it after ?.
        assertEquals("http://a.cn/x?id=1&" + tracking + "#top", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("see http://a.cn/x?" + tracking, req.message.description);
        // WXSceneSession sends to a chat session rather than the timeline.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
    }
}
