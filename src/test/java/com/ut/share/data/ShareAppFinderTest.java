/*
 * Checks the share menu ShareAppFinder builds from what is installed. The setup is one resolver
 * for image sends, two installed packages and a set of platforms to leave out. The platforms are
 * expected in a fixed order, without the left-out Copy entry.
 */
package com.ut.share.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import com.ut.share.SharePlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareAppFinderTest {

    @Test
    public void menuListsInstalledAppsInPlatformOrderWithoutDisabledOnes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/*");
        ResolveInfo weibo = new ResolveInfo();
        weibo.activityInfo = new ActivityInfo();
        weibo.activityInfo.packageName = "com.sina.weibo";
        weibo.activityInfo.name = "com.sina.weibo.EditActivity";
        pm.addResolveInfoForIntent(send, weibo);
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        pm.installPackage(weixin);
        PackageInfo wangxin = new PackageInfo();
        wangxin.packageName = "com.alibaba.mobileim";
        wangxin.versionCode = 270;
        pm.installPackage(wangxin);

        List<SharePlatform> platforms = new ArrayList<SharePlatform>();
        // EnumSet.of(SharePlatform.Copy) names the platforms to leave out, so Copy does not appear
        // in the result.
        for (ShareAppInfo info : new ShareAppFinder(activity, "wx-app", "ww-app",
                EnumSet.of(SharePlatform.Copy)).getShareAppList()) {
            platforms.add(info.getSpt());
        }
        // Installing Weixin also brings WeixinPengyouquan. SMS appears with no package set up
        // here, and the order differs from the order of setup.
        assertEquals(Arrays.asList(SharePlatform.SinaWeibo, SharePlatform.Weixin,
                SharePlatform.WeixinPengyouquan, SharePlatform.Wangxin, SharePlatform.SMS), platforms);
    }
}
