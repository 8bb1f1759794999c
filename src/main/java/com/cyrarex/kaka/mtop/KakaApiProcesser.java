/*
 * Builds and sends the app's requests to a remote gateway: code searches, order and parcel
 * lookups, store search, user-submitted price uploads, membership, sharing, feedback and
 * map-placed "butterfly" posts. Each method makes a fresh TaoApiRequest or its KakaApiRequest
 * subtype, fills in the api name and version with addParams and the payload with addDataParam,
 * then turns it into a URL on MTOP_API3BASE. The sync methods pass that URL to
 * ApiRequestMgr.syncConnect and return its ApiResult directly, so the caller waits for the round
 * trip. The async ones pass it to asyncConnect with the caller's listener and return the ApiID.
 * State shared across calls is the static constants, the lazily made singleton, and the session
 * values read from Login on each call.
 */
package com.cyrarex.kaka.mtop;

import android.location.Location;
import android.taobao.apirequest.ApiID;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.apirequest.TaoApiRequest;
import android.taobao.util.Base64;
import android.taobao.util.PhoneInfo;
import android.taobao.util.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.db.UgcModel;
import com.cyrarex.kaka.decode.CodeType;
import com.cyrarex.kaka.geo.GeoLoc;
import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.mtop.model.FlysItem;
import com.cyrarex.kaka.mtop.model.OrderItem;
import com.cyrarex.kaka.mtop.model.ShareContent;
import com.cyrarex.kaka.ugc.UgcFileDir;
import com.cyrarex.kaka.util.BuiltConfig;
import com.cyrarex.kaka.util.KakaLog;
import com.cyrarex.kaka.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class KakaApiProcesser {

    /**
     * Bare gateway endpoint with no query string; only uploadUgc uses it, posting its body here
     * instead of building a query URL.
     */
    public static final String mtopApi = "http://api.m.taobao.com/rest/api3.do";
    /**
     * Base that generalRequestUrl extends into a full query URL; the trailing "?" lets the
     * parameters be appended directly.
     */
    public static final String MTOP_API3BASE = "http://api.m.taobao.com/rest/api3.do?";
    /**
     * Static finals are set in textual order, so this must stay above MTOP_TTID, which reads it;
     * moved below, MTOP_TTID would see null and start with "null@".
     */
    public static final String MTOP_TTID_KEY = getTtidKey();
    public static final String MTOP_TTID = MTOP_TTID_KEY + "@etaohuoyan_android_" + Utils.getAppVersionName(KakaApplication.getContext());
    /**
     * Sent as the appKey parameter by both searchExpress overloads.
     */
    public static final String MTOP_APPKEY = getKey();
    public static final String urlCheckUpdate = "http://appupdate.example/android/appupdate.php";

    /**
     * Holds the same api name as sharePicUpLoadApi below; both are kept as separate constants.
     */
    public static final String upLoadFileApi = "com.taobao.mtop.uploadFile";
    public static final String qrApi = "mtop.etao.kaka.dbarcode.search";
    public static final String taoexpressApi = "mtop.order.queryOrderDetail";
    public static final String barApi = "mtop.etao.kaka.barcode.search";

    /**
     * Private api names used only by the builders in this class; the public ones above are also
     * visible to other classes.
     */
    private static final String mailApi = "mtop.etao.kaka.mailtrace";
    private static final String auctiondetaiApi = "mtop.etao.auction.detail";
    private static final String getStoreListApi = "mtop.life.position.getStoreList";
    private static final String storeSearchApi = "mtop.etao.kaka.storesearch";
    private static final String commentApi = "com.taobao.wap.rest2.etao.comment.search";
    private static final String ugc_activity = "http://www.cyrarex.com/go/rgn/iphone/ugc.php";
    private static final String ugcUploadApi = "mtop.etao.kaka.pic.upload";
    private static final String ugcCommitApi = "mtop.etao.kaka.ugc.upload";
    private static final String ugcRefreshApi = "mtop.etao.kaka.ugc.refresh";
    private static final String saveDeviceApi = "mtop.etao.kaka.app.active";
    private static final String quanGetApi = "mtop.etao.kaka.quan.get";
    private static final String memberAddApi = "mtop.etao.kaka.member.add";
    private static final String memberSearchApi = "mtop.etao.kaka.member.search";
    private static final String getUploadFileTokenApi = "com.taobao.mtop.getUploadFileToken";
    private static final String sharePicUpLoadApi = "com.taobao.mtop.uploadFile";
    private static final String createShareOrderIdApi = "mtop.etao.kaka.sharelist.create";
    private static final String commitShareOrderIdApi = "mtop.etao.kaka.sharelist.commit";
    public static final String kCdnImagePath = "http://img04.taobao.com/bao/uploaded/";
    private static final String genPrivateApi = "mtop.msp.butterfly.genPrivate";
    private static final String checkPrivateApi = "mtop.msp.butterfly.checkPrivate";
    public static final String Config = "http://www.taobao.com/go/rgn/privatebutterfly/config.php";


    private static final String feedBackApi = "mtop.etao.kaka.feedback.generate";

    /**
     * Template for the item page URL; generateOrderItemDetailUrl swaps its "xxx" for an item id.
     */
    public static String H5_ORDERITEM_BASE = "http://a.m.taobao.com/ixxx.htm?";
    public static String H5_ORDERDETAIL_BASE = "NOT_HANDLE" + "http://h5.m.taobao.com/my/index.htm?";
    public static String H5_CONFIRMORDER_BASE = "http://tm.m.taobao.com/order/baobeiPay.htm?";

    /**
     * Lazily created single instance; no state is kept in it, so every method works only from its
     * arguments, the constants and Login.
     */
    private static KakaApiProcesser mInstance = null;

    private static String getKey() {
        return "YOUR_APP_KEY";
    }

    /**
     * Reads the ttid from an app string resource through BuiltConfig; called once during static
     * setup for MTOP_TTID_KEY.
     */
    public static String getTtidKey() {
        return BuiltConfig.getString(R.string.ttid);
    }

    /**
     * Creates the instance on first call and returns the same one afterwards; there is no locking
     * around the null check.
     */
    public static KakaApiProcesser getInstance() {
        if (mInstance == null) {
            mInstance = new KakaApiProcesser();
        }
        return mInstance;
    }

    /**
     * Store list near a point: x and y are the user's position, kw the keyword, d the distance and
     * city the city id, always asking for page 1 with 50 entries in a fixed category.
     */
    public ApiResult syncGetStoreList(String key, double userPosx, double userPosy, int distance, String cityId) {
        TaoApiRequest request = new KakaApiRequest();
        request.addParams("api", getStoreListApi);
        request.addParams("v", "1.0.5");
        // Device IMEI and IMSI are read from the phone and Base64-encoded before they go into the
        // request as top-level params.
        String imei = PhoneInfo.getImei(KakaApplication.getContext());
        String imsi = PhoneInfo.getImsi(KakaApplication.getContext());
        imei = new String(Base64.encodeBase64(imei.getBytes()));
        imsi = new String(Base64.encodeBase64(imsi.getBytes()));
        request.addParams("imei", imei);
        request.addParams("imsi", imsi);
        request.addDataParam("x", String.valueOf(userPosx));
        request.addDataParam("y", String.valueOf(userPosy));
        request.addDataParam("kw", key);
        request.addDataParam("d", String.valueOf(distance));
        request.addDataParam("city", cityId);
        request.addDataParam("p", String.valueOf(1));
        request.addDataParam("pz", String.valueOf(50));
        request.addDataParam("cat", "1000119");
        // The URL holds every parameter added above, and syncConnect returns only after the
        // response arrives.
        String api = request.generalRequestUrl(MTOP_API3BASE);
        return ApiRequestMgr.getInstance().syncConnect(api);
    }

    /**
     * Store search that packs the query into one JSON "searchVo" data param instead of separate
     * fields, with paging fixed at page 1 and 50 per page.
     */
    public ApiResult syncSearchStore(String key, double userPosx, double userPosy, int distance, String cityId) {
        TaoApiRequest request = new KakaApiRequest();
        request.addParams("api", storeSearchApi);
        request.addParams("v", "1.0");
        String imei = PhoneInfo.getImei(KakaApplication.getContext());
        String imsi = PhoneInfo.getImsi(KakaApplication.getContext());
        imei = new String(Base64.encodeBase64(imei.getBytes()));
        imsi = new String(Base64.encodeBase64(imsi.getBytes()));
        request.addParams("imei", imei);
        request.addParams("imsi", imsi);
        JSONObject jo = new JSONObject();
        // Category for the search comes from GeoLoc's mapping for this city id, so results depend
        // on what GeoLoc holds for that city.
        String newCategory = GeoLoc.getInstance().getCategory(cityId);
        jo.put("newCategory", newCategory);
        jo.put("userPosx", userPosx);
        jo.put("userPosy", userPosy);
        jo.put("querykey", key);
        jo.put("distance", distance);
        jo.put("city", cityId);
        request.addDataParam("pageNo", String.valueOf(1));
        request.addDataParam("pageSize", String.valueOf(50));
        request.addDataParam("searchVo", jo.toJSONString());
        String api = request.generalRequestUrl(MTOP_API3BASE);
        return ApiRequestMgr.getInstance().syncConnect(api);
    }

    /**
     * Same request as syncSearchStore, but sent with asyncConnect so the result goes to callback
     * and this returns the request's ApiID at once.
     */
    public ApiID searchStore(String key, double userPosx, double userPosy, int distance, String cityId,
            AsyncDataListener callback) {
        TaoApiRequest request = new KakaApiRequest();
        request.addParams("api", storeSearchApi);
        request.addParams("v", "1.0");
        String imei = PhoneInfo.getImei(KakaApplication.getContext());
        String imsi = PhoneInfo.getImsi(KakaApplication.getContext());
        imei = new String(Base64.encodeBase64(imei.getBytes()));
        imsi = new String(Base64.encodeBase64(imsi.getBytes()));
        request.addParams("imei", imei);
        request.addParams("imsi", imsi);
        JSONObject jo = new JSONObject();
        String newCategory = GeoLoc.getInstance().getCategory(cityId);
        jo.put("newCategory", newCategory);
        jo.put("userPosx", userPosx);
        jo.put("userPosy", userPosy);
        jo.put("querykey", key);
        jo.put("distance", distance);
        jo.put("city", cityId);
        request.addDataParam("pageNo", String.valueOf(1));
        request.addDataParam("pageSize", String.valueOf(50));
        request.addDataParam("searchVo", jo.toJSONString());
        String api = request.generalRequestUrl(MTOP_API3BASE);
        return ApiRequestMgr.getInstance().asyncConnect(api, callback);
    }

    /**
     * Barcode lookup sent and waited on in place; type selects the code kind name sent to the
     * server.
     */
    public ApiResult syncSearchBarCode(int type, String content, String gps) {
        TaoApiRequest request = new TaoApiRequest();
        // data param
        request.addDataParam("content", content);
        // type is an index into CodeType.strTypes, so a value outside that array throws
        // ArrayIndexOutOfBoundsException before any request is made.
        request.addDataParam("type", CodeType.strTypes[type]);
        // Without a location fix the request still carries a gps value, "0,0".
        if (gps != null)
            request.addDataParam("gps", gps);
        else
            request.addDataParam("gps", "0,0");

        // api param
        request.addParams("api", barApi);
        request.addParams("v", "2.0");
        String imei = PhoneInfo.getImei(KakaApplication.getContext());
        String imsi = PhoneInfo.getImsi(KakaApplication.getContext());
        imei = new String(Base64.encodeBase64(imei.getBytes()));
        imsi = new String(Base64.encodeBase64(imsi.getBytes()));
        request.addParams("imei", imei);
        request.addParams("imsi", imsi);
        String api = request.generalRequestUrl(MTOP_API3BASE);
        KakaLog.logDebug("request api: " + api);
        return ApiRequestMgr.getInstance().syncConnect(api);
    }

    /**
     * QR code lookup, waited on in place, with the same "0,0" fallback for missing gps as the
     * barcode search.
     */
    public ApiResult syncSearchQRCode(String content, String gps) {
        TaoApiRequest request = new TaoApiRequest();

        // properties
        request.addDataParam("content", content);
        if (gps != null)
            request.addDataParam("gps", gps);
        else
            request.addDataParam("gps", "0,0");

        // api param
        request.addParams("api", qrApi);
        request.addParams("v", "1.0");
        String imei = PhoneInfo.getImei(KakaApplication.getContext());
        String imsi = PhoneInfo.getImsi(KakaApplication.getContext());
        imei = new String(Base64.encodeBase64(imei.getBytes()));
        imsi = new String(Base64.encodeBase64(imsi.getBytes()));
        String api = request.generalRequestUrl(MTOP_API3BASE);
        return ApiRequestMgr.getInstance().syncConnect(api);
    }

    /**
     * Looks up a list of orders one at a time on a new thread and reports to callback at most
     * once. Example with orders A, B, C: A fails with a CAN_NOT_PERM ret, so B is tried; B
     * succeeds, so callback gets B's result and the loop ends. An empty list sends no callback at
     * all.
     */
    public void searchTaoExpress(final List<String> orderList, final AsyncDataListener callback) {
        // The loop uses syncConnect, so it runs on its own thread; callback is therefore invoked
        // on that background thread, not the caller's.
        new Thread(new Runnable() {

            @Override
            public void run() {

                // Counts orders tried so far, so the permission branch can tell when it has
                // reached the last order.
                int i = 0;
                for (String orderId : orderList) {
                    i++;
                    TaoApiRequest request = new TaoApiRequest();
                    request.addParams("api", taoexpressApi);
                    request.addParams("v", "1.0");
                    String sid = Login.getInstance(KakaApplication.getContext()).getSid();
                    String ecode = Login.getInstance(KakaApplication.getContext()).getEcode();
                    // sid goes in the data params and ecode in the top-level params, and each is
                    // added only when Login holds a non-empty value.
                    if (!StringUtils.isEmpty(sid)) {
                        request.addDataParam("sid", sid);
                    }
                    if (!StringUtils.isEmpty(ecode)) {
                        request.addParams("ecode", ecode);
                    }
                    request.addDataParam("archive", "false");
                    request.addDataParam("orderId", orderId);
                    String api = request.generalRequestUrl(MTOP_API3BASE);

                    // Each order gets its own fresh request and blocking call; nothing carries
                    // over between iterations.
                    ApiResult result = ApiRequestMgr.getInstance().syncConnect(api);
                    // A transport-level failure stops the whole loop at once and hands that failed
                    // result to callback.
                    if (!result.isSuccess()) {
                        if (callback != null)
                            callback.onDataArrive(result);
                        break;
                    }
                    // The raw bytes are parsed into a CodeApiResponse to read its success flag and
                    // ret messages, which decide whether to retry with the next order.
                    CodeApiResponse response = new CodeApiResponse();
                    response.parseResult(new String(result.bytedata));

                    KakaLog.logDebug("***********************************,result:" + new String(result.bytedata)
                            + "--apiResponse.success:" + response.success);
                    // Any ret text containing CAN_NOT_PERM marks the failure as a permission one;
                    // other failures end the loop right away.
                    if (response.success == false) {
                        // a permission failure moves on to the next order until the last one
                        boolean isCanNotPerm = false;
                        List<String> rets = response.ret;
                        for (String ret : rets) {
                            if (ret.contains("CAN_NOT_PERM")) {
                                isCanNotPerm = true;
                            }
                        }
                        if (!isCanNotPerm) {
                            if (callback != null)
                                callback.onDataArrive(result);
                            return;
                        } else {
                            if (i == orderList.size()) {
                                if (callback != null)
                                    callback.onDataArrive(result);
                                return;
                            } else {
                                continue;
                            }
                        }

                    }
                    // First order that succeeds is delivered and the rest of the list is skipped.
                    if (callback != null)
                        callback.onDataArrive(result);
                    return;
                }
            }

        }).start();

    }

    /**
     * Single-order lookup with the same session params as the list version, sent through
     * asyncConnect without any retry.
     */
    public ApiID searchTaoExpress(String orderId, AsyncDataListener callback) {
        TaoApiRequest request = new TaoApiRequest();
        request.addParams("api", taoexpressApi);
        request.addParams("v", "1.0");
        String sid = Login.getInstance(KakaApplication.getContext()).getSid();
        String ecode = Login.getInstance(KakaApplication.getContext()).getEcode();
        if (!StringUtils.isEmpty(sid)) {
            request.addDataParam("sid", sid);
        }
        if (!StringUtils.isEmpty(ecode)) {
            request.addParams("ecode", ecode);
        }
        request.addDataParam("archive", "false");
        request.addDataParam("orderId", orderId);
        String api = request.generalRequestUrl(MTOP_API3BASE);
        return ApiRequestMgr.getInstance().asyncConnect(api, callback);
    }

    /**
     * Async barcode lookup; builds the same request as syncSearchBarCode, including the array
     * index on type and the "0,0" gps fallback.
     */
    public ApiID searchBarCode(int type, String content, String gps, AsyncDataListener callback) {
        TaoApiRequest request = new TaoApiRequest();
        // data param
        request.addDataParam("content", content);
        request.addDataParam("type", CodeType.strTypes[type]);
        if (gps != null)
            request.addDataParam("gps", gps);
        else
            request.addDataParam("gps", "0,0");

        // api param
        request.addParams("api", barApi);
        request.addParams("v", "2.0");
        String imei = PhoneInfo.getImei(KakaApplication.getContext());
        String imsi = PhoneInfo.getImsi(KakaApplication.getContext());
        imei = new String(Base64.encodeBase64(imei.getBytes()));
        imsi = new String(Base64.encodeBase64(imsi.getBytes()));
        request.addParams("imei", imei);
        request.addParams("imsi", imsi);

        String api = request.generalRequestUrl(MTOP_API3BASE);
        return ApiRequestMgr.getInstance().asyncConnect(api, callback);
    }

    /**
     * Async form of syncSearchQRCode with the same request fields.
     */
    public ApiID searchQRCode(String content, String gps, AsyncDataListener callback) {
        TaoApiRequest request = new TaoApiRequest();

        // properties
        request.addDataParam("content", content);
        if (gps != null)
            request.addDataParam("gps", gps);
        else
            request.addDataParam("gps", "0,0");

        // api param
        request.addParams("api", qrApi);
        request.addParams("v", "1.0");
        String imei = PhoneInfo.getImei(KakaApplication.getContext());
        String imsi = PhoneInfo.getImsi(KakaApplication.getContext());
        imei = new String(Base64.encodeBase64(imei.getBytes()));
        imsi = new String(Base64.encodeBase64(imsi.getBytes()));
        String api = request.generalRequestUrl(MTOP_API3BASE);
        return ApiRequestMgr.getInstance().asyncConnect(api, callback);
    }

    /**
     * Item detail request; engineSrc is sent only when given, so a null leaves it out of the
     * request.
     */
    public ApiID searchAuthorDetail(String nid, String engSrc, AsyncDataListener callback) {
        TaoApiRequest request = new KakaApiRequest();
        request.addParams("api", auctiondetaiApi);
        request.addParams("v", "1.0");
        request.addDataParam("nid", nid);
        if (engSrc != null) {
            request.addDataParam("engineSrc", engSrc);
        }
        String api = request.generalRequestUrl(MTOP_API3BASE);
        return ApiRequestMgr.getInstance().asyncConnect(api, callback);
    }

    /**
     * Parcel trace by carrier code and tracking number with api version 1.0; the overload below
     * sends only the number with version 2.0.
     */
    public ApiID searchExpress(String companyCode, String mailNo, AsyncDataListener callback) {
        TaoApiRequest request = new TaoApiRequest();
        request.addParams("api", mailApi);
        request.addParams("v", "1.0");
        request.addParams("appKey", MTOP_APPKEY);
        request.addDataParam("companyCode", companyCode);
        request.addDataParam("mailNo", mailNo);
        String api = request.generalRequestUrl(MTOP_API3BASE);
        return ApiRequestMgr.getInstance().asyncConnect(api, callback);
    }

    /**
     * Tracking-number-only trace at api version 2.0, leaving out the carrier code.
     */
    public ApiID searchExpress(String mailNo, AsyncDataListener callback) {
        TaoApiRequest request = new TaoApiRequest();
        request.addParams("api", mailApi);
        request.addParams("v", "2.0");
        request.addParams("appKey", MTOP_APPKEY);
        request.addDataParam("mailNo", mailNo);
        String api = request.generalRequestUrl(MTOP_API3BASE);
        return ApiRequestMgr.getInstance().asyncConnect(api, callback);
    }

    /**
     * Comment search for an item: nid is sent as "epid", and start and num become the "s" offset
     * and "n" count as decimal strings.
     */
    public ApiID requestComments(String q, String nid, int start, int num, AsyncDataListener callback) {
        TaoApiRequest request = new KakaApiRequest();
        request.addParams("api", commentApi);
        // Version "*" is sent as given instead of a numbered version.
        request.addParams("v", "*");
        request.addDataParam("epid", nid);
        request.addDataParam("q", q);
        request.addDataParam("s", String.valueOf(start));
        request.addDataParam("n", String.valueOf(num));
        String api = request.generalRequestUrl(MTOP_API3BASE);
        return ApiRequestMgr.getInstance().asyncConnect(api, callback);
    }

    /**
     * Fetches a fixed page URL directly through asyncConnect, without the gateway query
     * parameters.
     */
    public ApiID requestUgcActivityPic(AsyncDataListener callback) {

        return ApiRequestMgr.getInstance().asyncConnect(ugc_activity, callback);
    }

    /**
     * Submits one user-reported price in a blocking call: barcode type is always sent as EAN13,
     * and the price is converted with String.valueOf.
     */
    public ApiResult commitUgc(UgcModel ugc) {
        TaoApiRequest request = new TaoApiRequest();
        request.addDataParam("barcodeType", "EAN13");
        request.addDataParam("barcode", ugc.barCode);
        request.addDataParam("price", String.valueOf(ugc.uploadPrice));
        // Device is identified by Utils.getMacMd5 rather than by IMEI or IMSI.
        request.addDataParam("device", Utils.getMacMd5());
        request.addDataParam("pic", ugc.urlPic);
        request.addDataParam("uploader", ugc.uploader);
        request.addParams("api", ugcCommitApi);
        request.addParams("v", "1.0");
        String url = request.generalRequestUrl(MTOP_API3BASE);
        return ApiRequestMgr.getInstance().syncConnect(url);
    }

    /**
     * Uploads the stored grayscale image for this barcode as a form POST. Returns null without any
     * request when the image can't be read or no post body is produced; otherwise returns the sync
     * result.
     */
    public ApiResult uploadUgc(UgcModel ugc, String gps) {
        ApiResult result = null;
        KakaApiRequest request = new KakaApiRequest();
        if (gps != null)
            request.addDataParam("gps", gps);

        // Image is looked up by barCode, so the file must have been saved under that barcode
        // first.
        byte[] data = UgcFileDir.getInstance().readGrayImage(ugc.barCode);
        if (data == null)
            return result;
        // android.util.Base64 with DEFAULT flags wraps the output into lines, and that text goes
        // as the "content" data param.
        String url = android.util.Base64.encodeToString(data, android.util.Base64.DEFAULT);
        request.addDataParam("content", url);

        request.addParams("api", ugcUploadApi);
        request.addParams("v", "1.0");

        ApiProperty property = new ApiProperty();
        // Parameters are serialized into a POST body here instead of a query URL, keeping the
        // large image out of the URL.
        byte[] postBytes = request.generatePostByte(MTOP_API3BASE);
        if (postBytes == null) {
            return result;
        }
        property.setPostData(postBytes);
        Map<String, String> headers = new HashMap<String, String>();
        String headerValue = "application/x-www-form-urlencoded; charset=utf-8";
        headers.put("Content-Type", headerValue);
        // Goes to the bare endpoint; the parameters travel only in the body set on property.
        result = ApiRequestMgr.getInstance().syncConnect(mtopApi, property);
        return result;
    }

    /**
     * Asks the server about a slice of reports in one request, joining their barcodes with "/".
     * Example: 5 reports, start 1, maxCount 3 give indices 1 and 2, sent as "b1/b2".
     */
    public ApiResult checkUgcVerify(List<UgcModel> ugcList, int start, int maxCount) {
        TaoApiRequest request = new KakaApiRequest();
        StringBuffer sb = new StringBuffer();
        // maxCount acts as an exclusive end index capped at the list size, not as a count from
        // start; a start at or past that end sends an empty content.
        int end = maxCount;
        if (end > ugcList.size()) {
            end = ugcList.size();
        }
        for (int i = start; i < end; i++) {
            sb.append(ugcList.get(i).barCode);
            sb.append("/");
        }
        // Drops the one trailing "/" left by the loop; when no barcode was added the buffer is
        // empty and nothing is removed.
        int len = sb.length();
        if (len > 0) {
            sb.delete(len - 1, len);
        }
        request.addDataParam("content", sb.toString());
        request.addDataParam("device", Utils.getMacMd5());
        request.addParams("v", "1.0");
        request.addParams("api", ugcRefreshApi);
        String url = request.generalRequestUrl(MTOP_API3BASE);
        return ApiRequestMgr.getInstance().syncConnect(url);
    }

    /**
     * Registers this device, sending its MAC address, the fixed os "android" and MTOP_TTID as pid.
     */
    public ApiID saveDevice(AsyncDataListener callback) {
        TaoApiRequest request = new TaoApiRequest();
        String mac = PhoneInfo.getLocalMacAddress(KakaApplication.getContext());
        request.addDataParam("mac", mac);
        request.addDataParam("os", "android");
        request.addDataParam("pid", MTOP_TTID);
        request.addParams("v", "1.0");
        request.addParams("api", saveDeviceApi);
        String url = request.generalRequestUrl(MTOP_API3BASE);
        return ApiRequestMgr.getInstance().asyncConnect(url, callback);
    }

    /**
     * Coupon request; all four ids go as data params together with the session values when Login
     * has them.
     */
    public ApiID quanGet(String quanId, String source, String sellerId, String buyerId, AsyncDataListener callback) {
        TaoApiRequest request = new TaoApiRequest();
        request.addDataParam("quanId", quanId);
        request.addDataParam("source", source);
        request.addDataParam("sellerId", sellerId);
        request.addDataParam("buyerId", buyerId);
        String sid = Login.getInstance(KakaApplication.getContext()).getSid();
        String ecode = Login.getInstance(KakaApplication.getContext()).getEcode();
        if (!StringUtils.isEmpty(sid)) {
            request.addDataParam("sid", sid);
        }
        if (!StringUtils.isEmpty(ecode)) {
            request.addParams("ecode", ecode);
        }
        request.addParams("v", "1.0");
        request.addParams("api", quanGetApi);
        String url = request.generalRequestUrl(MTOP_API3BASE);
        return ApiRequestMgr.getInstance().asyncConnect(url, callback);
    }

    /**
     * Blocking membership add for an account, with a fixed source label and the usual session
     * params.
     */
    public ApiResult syncMemberAdd(String account) {
        TaoApiRequest request = new TaoApiRequest();
        request.addParams("v", "1.0");
        request.addParams("api", memberAddApi);
        request.addDataParam("account", account);
        // Constant source label, sent exactly as written.
        request.addDataParam("source", "\u706b\u773c\u8774\u8776");
        String sid = Login.getInstance(KakaApplication.getContext()).getSid();
        String ecode = Login.getInstance(KakaApplication.getContext()).getEcode();
        if (!StringUtils.isEmpty(sid)) {
            request.addDataParam("sid", sid);
        }
        if (!StringUtils.isEmpty(ecode)) {
            request.addParams("ecode", ecode);
        }
        String url = request.generalRequestUrl(MTOP_API3BASE);
        return ApiRequestMgr.getInstance().syncConnect(url);
    }

    /**
     * Blocking membership search; memberSearch below builds the same request and sends it
     * asynchronously.
     */
    @Deprecated
    public ApiResult syncMemberSearch(String account) {
        TaoApiRequest request = new TaoApiRequest();
        request.addParams("v", "1.0");
        request.addParams("api", memberSearchApi);
        String sid = Login.getInstance(KakaApplication.getContext()).getSid();
        String ecode = Login.getInstance(KakaApplication.getContext()).getEcode();
        if (!StringUtils.isEmpty(sid)) {
            request.addDataParam("sid", sid);
        }
        if (!StringUtils.isEmpty(ecode)) {
            request.addParams("ecode", ecode);
        }
        request.addDataParam("account", account);
        String url = request.generalRequestUrl(MTOP_API3BASE);
        return ApiRequestMgr.getInstance().syncConnect(url);
    }

    /**
     * Async membership lookup for an account, with sid in the data params and ecode as a top-level
     * param.
     */
    public ApiID memberSearch(String account, AsyncDataListener callback) {
        TaoApiRequest request = new TaoApiRequest();
        request.addParams("v", "1.0");
        request.addParams("api", memberSearchApi);
        String sid = Login.getInstance(KakaApplication.getContext()).getSid();
        String ecode = Login.getInstance(KakaApplication.getContext()).getEcode();
        if (!StringUtils.isEmpty(sid)) {
            request.addDataParam("sid", sid);
        }
        if (!StringUtils.isEmpty(ecode)) {
            request.addParams("ecode", ecode);
        }
        request.addDataParam("account", account);
        String url = request.generalRequestUrl(MTOP_API3BASE);
        return ApiRequestMgr.getInstance().asyncConnect(url, callback);
    }

    /**
     * Requests an upload token; no data params are sent, only the api name, version and session
     * values.
     */
    public ApiID getUpLoadFileToken(AsyncDataListener callback) {
        TaoApiRequest request = new TaoApiRequest();
        request.addParams("v", "1.0");
        request.addParams("api", getUploadFileTokenApi);
        String sid = Login.getInstance(KakaApplication.getContext()).getSid();
        String ecode = Login.getInstance(KakaApplication.getContext()).getEcode();
        if (!StringUtils.isEmpty(sid)) {
            // sid goes in the top-level params here, unlike the order, coupon, member and share
            // calls, which put it in the data params.
            request.addParams("sid", sid);
        }
        if (!StringUtils.isEmpty(ecode)) {
            request.addParams("ecode", ecode);
        }
        String url = request.generalRequestUrl(MTOP_API3BASE);
        KakaLog.logDebug("getUpLoadFileToken api:" + getUploadFileTokenApi);
        return ApiRequestMgr.getInstance().asyncConnect(url, callback);
    }

    /**
     * Creates a share from a list of contents, each serialized to a JSON object with its
     * snapshots, link, text and optional order items. The whole array is sent as one "content"
     * string along with the current location.
     */
    public ApiID requestCreateShareID(List<ShareContent> list, AsyncDataListener callback) {
        TaoApiRequest request = new TaoApiRequest();
        request.addParams("v", "1.0");
        request.addParams("api", createShareOrderIdApi);
        String sid = Login.getInstance(KakaApplication.getContext()).getSid();
        String ecode = Login.getInstance(KakaApplication.getContext()).getEcode();
        if (!StringUtils.isEmpty(sid)) {
            request.addDataParam("sid", sid);
        }
        if (!StringUtils.isEmpty(ecode)) {
            request.addParams("ecode", ecode);
        }
        JSONArray jsonArray = new JSONArray();
        Iterator<ShareContent> it = list.iterator();
        // Content seq counts from 1 while the nested item seq counts from 0. Example: two
        // contents, the first with two items, give content seq "1" and "2" and item seq "0" and
        // "1".
        int seq = 0;
        while (it.hasNext()) {
            seq++;
            ShareContent content;
            content = it.next();
            JSONObject contentObject = new JSONObject();
            contentObject.put("seq", String.valueOf(seq));
            contentObject.put("content", content.getContent());
            contentObject.put("type", content.getType());
            contentObject.put("snap1", content.getSnap1());
            contentObject.put("snap2", content.getSnap2());
            contentObject.put("snap3", content.getSnap3());
            contentObject.put("snap4", content.getSnap4());
            contentObject.put("link", content.getLink());
            contentObject.put("text", content.getText());
            OrderItem[] items = content.getItems();
            if (items != null) {
                JSONArray itemsArray = new JSONArray();
                for (int j = 0; j < items.length; j++) {
                    JSONObject itemObject = new JSONObject();
                    OrderItem orderItem = items[j];
                    // Items are numbered by array position, so their order in getItems sets their
                    // seq.
                    itemObject.put("seq", String.valueOf(j));
                    itemObject.put("nid", orderItem.getNid());
                    itemObject.put("snap1", orderItem.getSnap1());
                    itemObject.put("snap2", orderItem.getSnap2());
                    itemObject.put("snap3", orderItem.getSnap3());
                    itemObject.put("snap4", orderItem.getSnap4());
                    itemObject.put("link", orderItem.getLink());
                    itemsArray.add(itemObject);
                }
                contentObject.put("OrderItem", itemsArray);
            }
            jsonArray.add(contentObject);
        }
        // Location comes from GeoLoc's last fix; without one both coordinates are sent as "0.0".
        Location loc = GeoLoc.getInstance().getLocation();
        String longitude = "0.0";
        String latitude = "0.0";
        if (loc != null) {
            longitude = String.valueOf(loc.getLongitude());
            latitude = String.valueOf(loc.getLatitude());
        }
        request.addDataParam("content", jsonArray.toJSONString());
        request.addDataParam("longitude", longitude);
        request.addDataParam("latitude", latitude);
        String url = request.generalRequestUrl(MTOP_API3BASE);
        KakaLog.logDebug("api:" + createShareOrderIdApi);
        return ApiRequestMgr.getInstance().asyncConnect(url, callback);
    }

    /**
     * Commits a share under a shareId with a description, using the same JSON shape as
     * requestCreateShareID plus optional media fields and no location.
     */
    public ApiID commitShareOrder(List<ShareContent> list, String shareId, String desc, AsyncDataListener callback) {
        TaoApiRequest request = new TaoApiRequest();
        request.addParams("v", "1.0");
        request.addParams("api", commitShareOrderIdApi);
        String sid = Login.getInstance(KakaApplication.getContext()).getSid();
        String ecode = Login.getInstance(KakaApplication.getContext()).getEcode();
        if (!StringUtils.isEmpty(sid)) {
            request.addDataParam("sid", sid);
        }
        if (!StringUtils.isEmpty(ecode)) {
            request.addParams("ecode", ecode);
        }
        JSONArray jsonArray = new JSONArray();
        Iterator<ShareContent> it = list.iterator();
        int seq = 0;
        while (it.hasNext()) {
            seq++;
            ShareContent content;
            content = it.next();
            JSONObject contentObject = new JSONObject();
            contentObject.put("seq", String.valueOf(seq));
            contentObject.put("content", content.getContent());
            contentObject.put("type", content.getType());
            contentObject.put("snap1", content.getSnap1());
            contentObject.put("snap2", content.getSnap2());
            contentObject.put("snap3", content.getSnap3());
            contentObject.put("snap4", content.getSnap4());
            contentObject.put("link", content.getLink());
            contentObject.put("text", content.getText());
            
            // Audio, video and the four picture fields are added only when non-empty, so an absent
            // value leaves its key out of the JSON instead of sending null.
            String audioUrl = content.getAudio();
            if(!StringUtils.isEmpty(audioUrl)) {
                contentObject.put("audio", audioUrl);
            }
            String videoUrl = content.getVideo();
            if(!StringUtils.isEmpty(videoUrl)) {
                contentObject.put("video", videoUrl);
            }
            String picUrl = content.getPic1();
            if(!StringUtils.isEmpty(picUrl)) {
                contentObject.put("pic1", picUrl);
            }
            picUrl = content.getPic2();
            if(!StringUtils.isEmpty(picUrl)) {
                contentObject.put("pic2", picUrl);
            }
            picUrl = content.getPic3();
            if(!StringUtils.isEmpty(picUrl)) {
                contentObject.put("pic3", picUrl);
            }
            picUrl = content.getPic4();
            if(!StringUtils.isEmpty(picUrl)) {
                contentObject.put("pic4", picUrl);
            }
            
            OrderItem[] items = content.getItems();
            if (items != null) {
                JSONArray itemsArray = new JSONArray();
                for (int j = 0; j < items.length; j++) {
                    JSONObject itemObject = new JSONObject();
                    OrderItem orderItem = items[j];
                    itemObject.put("seq", String.valueOf(j));
                    itemObject.put("nid", orderItem.getNid());
                    itemObject.put("snap1", orderItem.getSnap1());
                    itemObject.put("snap2", orderItem.getSnap2());
                    itemObject.put("snap3", orderItem.getSnap3());
                    itemObject.put("snap4", orderItem.getSnap4());
                    itemObject.put("link", orderItem.getLink());
                    itemsArray.add(itemObject);
                }
                contentObject.put("OrderItem", itemsArray);
            }
            jsonArray.add(contentObject);
        }
        request.addDataParam("content", jsonArray.toJSONString());
        request.addDataParam("shareId", shareId);
        request.addDataParam("description", desc);
        String url = request.generalRequestUrl(MTOP_API3BASE);
        KakaLog.logDebug("api:" + commitShareOrderIdApi);
        return ApiRequestMgr.getInstance().asyncConnect(url, callback);
    }

    /**
     * Sends a butterfly post built by getFlyContent as one JSON data param, with sid and ecode as
     * top-level params.
     */
    public ApiID flyFlys(FlysItem item, AsyncDataListener callback) {
        TaoApiRequest request = new TaoApiRequest();
        request.addParams("v", "1.0");
        request.addParams("api", genPrivateApi);
        String sid = Login.getInstance(KakaApplication.getContext()).getSid();
        String ecode = Login.getInstance(KakaApplication.getContext()).getEcode();
        if (!StringUtils.isEmpty(sid)) {
            request.addParams("sid", sid);
        }
        if (!StringUtils.isEmpty(ecode)) {
            request.addParams("ecode", ecode);
        }
        // The whole item travels as one JSON string under the "butterfly" key.
        request.addDataParam("butterfly", getFlyContent(item));
        String url = request.generalRequestUrl(MTOP_API3BASE);
        KakaLog.logDebug("api:" + genPrivateApi);
        return ApiRequestMgr.getInstance().asyncConnect(url, callback);
    }

    /**
     * Banner message for a place and time, sent with sid only and no ecode.
     */
    public ApiID getBannerMessage(String lat, String lng, String time, AsyncDataListener callback) {
        TaoApiRequest request = new TaoApiRequest();
        request.addParams("v", "1.0");
        request.addParams("api", "mtop.etao.kaka.banner.getMessage");
        String sid = Login.getInstance(KakaApplication.getContext()).getSid();
        if (!StringUtils.isEmpty(sid)) {
            request.addParams("sid", sid);
        }
        request.addDataParam("lng",lng);
        request.addDataParam("lat", lat);
        request.addDataParam("time", time);
        String url = request.generalRequestUrl(MTOP_API3BASE);
        return ApiRequestMgr.getInstance().asyncConnect(url, callback);
    }
    
    /**
     * Checks private butterfly state for the session; only the api name, version, sid and ecode
     * are sent.
     */
    public ApiID checkPrivate(AsyncDataListener callback) {
        TaoApiRequest request = new TaoApiRequest();
        request.addParams("v", "1.0");
        request.addParams("api", checkPrivateApi);
        String sid = Login.getInstance(KakaApplication.getContext()).getSid();
        String ecode = Login.getInstance(KakaApplication.getContext()).getEcode();
        if (!StringUtils.isEmpty(sid)) {
            request.addParams("sid", sid);
        }
        if (!StringUtils.isEmpty(ecode)) {
            request.addParams("ecode", ecode);
        }
        String url = request.generalRequestUrl(MTOP_API3BASE);
        return ApiRequestMgr.getInstance().asyncConnect(url, callback);
    }

    /**
     * Text feedback; sid is added only when logged in, so feedback can also go out with no
     * session.
     */
    public ApiID feedBack(String content, AsyncDataListener callback) {
        TaoApiRequest request = new TaoApiRequest();
        request.addParams("v", "1.0");
        request.addParams("api", feedBackApi);
        request.addDataParam("content", content);

        String sid = Login.getInstance(KakaApplication.getContext()).getSid();
        if (!StringUtils.isEmpty(sid)) {
            request.addParams("sid", sid);
        }
        String url = request.generalRequestUrl(MTOP_API3BASE);
        KakaLog.logDebug("feedback api:" + feedBackApi);
        return ApiRequestMgr.getInstance().asyncConnect(url, callback);
    }

    /**
     * Same as feedBack with an image URL sent as "picture".
     */
    public ApiID feedBackWithImg(String content, String imgUrl, AsyncDataListener callback) {
        TaoApiRequest request = new TaoApiRequest();
        request.addParams("v", "1.0");
        request.addParams("api", feedBackApi);
        request.addDataParam("content", content);
        request.addDataParam("picture", imgUrl);

        String sid = Login.getInstance(KakaApplication.getContext()).getSid();
        if (!StringUtils.isEmpty(sid)) {
            request.addParams("sid", sid);
        }
        String url = request.generalRequestUrl(MTOP_API3BASE);
        KakaLog.logDebug("feedback api:" + feedBackApi);
        return ApiRequestMgr.getInstance().asyncConnect(url, callback);
    }

    /**
     * Serializes a butterfly item to JSON. A name is taken from the item, else from Login's user
     * name, and left out if both are missing; userWeibo is included only when non-empty.
     */
    private String getFlyContent(FlysItem item) {
        JSONObject jsonObject = new JSONObject();
        String temp = item.getButterflyName();
        // An empty name counts as missing, the same as null, so the login name is used in that
        // case too.
        if (!StringUtils.isEmpty(temp)) {
            jsonObject.put("butterflyName", temp);
        } else {
            temp = Login.getInstance(KakaApplication.getContext()).getUserName();
            if (temp != null) {
                jsonObject.put("butterflyName", temp);
            }
        }
        
        jsonObject.put("butterflyDesc", item.getButterflyDesc());
        jsonObject.put("butterflyUrl", item.getButterflyUrl());
        jsonObject.put("imageUrl", item.getImageUrl());
        if (!StringUtils.isEmpty(item.getUserWeibo())) {
            jsonObject.put("userWeibo", item.getUserWeibo());
        }
        // Location, radius, time window and total are always written, even when they hold empty
        // values.
        jsonObject.put("lng", item.getLng());
        jsonObject.put("lat", item.getLat());
        jsonObject.put("radius", item.getRadius());
        jsonObject.put("startTime", item.getStartTime());
        jsonObject.put("endTime", item.getEndTime());
        jsonObject.put("butterflyTotal", item.getButterflyTotal());
        return jsonObject.toJSONString();
    }

    /**
     * Fetches the butterfly config page directly and drops the returned ApiID, so this call can't
     * be tracked or cancelled by the caller.
     */
    public void getButterFlyDefaultSetting(AsyncDataListener callback) {
        ApiRequestMgr.getInstance().asyncConnect(Config, callback);
    }

    public ApiID requestButterflyInfo(int option, AsyncDataListener callback) {
        return null;
    }

    /**
     * Puts the item id in place of the "xxx" in the base, so id 123 turns the "ixxx.htm" segment
     * into "i123.htm".
     */
    public static String generateOrderItemDetailUrl(String nId) {
        String url = H5_ORDERITEM_BASE.replace("xxx", nId);
        return url;
    }

    /**
     * Order detail page URL holding the current sid and the order id in its fragment; a null sid
     * is written as the text "null" by String.format.
     */
    public static String generateOrderDetailUrl(String orderId) {
        String url = String.format(H5_ORDERDETAIL_BASE + "sid=%s#!orderDetail-%s",
                Login.getInstance(KakaApplication.getContext()).getSid(), orderId);
        return url;
    }

    /**
     * Same base and sid as the detail URL, but the fragment points to the rating view for the
     * order.
     */
    public static String generateEvaluateOrderUrl(String orderId) {
        String url = String.format(H5_ORDERDETAIL_BASE + "sid=%s#!rate-%s",
                Login.getInstance(KakaApplication.getContext()).getSid(), orderId);
        return url;
    }

    /**
     * Payment confirmation URL with the order id set as payOrderId; no session value is included.
     */
    public static String generateConfrimOrderUrl(String orderId) {
        String url = String.format(H5_CONFIRMORDER_BASE + "payStatus=1&payOrderId=%s&pds=receipt#h#order", orderId);
        return url;
    }

}
