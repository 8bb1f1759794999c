/*
 * Tracks image uploads by local path, moving each path through waiting, uploading, failed and
 * succeeded collections that are all guarded by syncObject0. Each upload runs on its own thread
 * with a token from AccessTokenManager, which hands out each server-issued token up to its tryNum
 * count and, when none has uses left, asks the server for another; that reply either starts the
 * waiting paths through upLoadWait or fails them. Per-path progress goes to callbackHandler as
 * Handler messages. Response objects queued by requestUpLoadPic get one onResponse call once all
 * their paths have succeeded or any has failed.
 */
package com.cyrarex.kaka.share;

import android.os.Handler;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;

import com.alibaba.fastjson.JSONObject;
import com.cyrarex.kaka.mtop.CodeApiResponse;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.mtop.KakaApiResponse;
import com.cyrarex.kaka.util.KakaLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public  class UpLoadShareManager {

    /**
     * Handler "what" code sent for each uploaded path, with a one-element list holding that path
     * as obj; the RESPONSE_ codes below are separate and go only to Response.onResponse.
     */
    public static final int CODE_UPLOAD_SUCCESS = 0 ;

    public static final int RESPONSE_SUCCESS = 0;
    public static final int RESPONSE_FAIL = 1;
    public static final int RESPONSE_SID_INVALID = 2;


    /**
     * CODE_FAIL_SESSION_INVAILD is sent with no obj from an upload thread and with a string obj
     * from the token request; CODE_FAIL_UPLOAD carries a list of failed paths.
     */
    public static final int CODE_FAIL_SESSION_INVAILD=1;
    public static final int CODE_FAIL_UPLOAD=2;

    public static final int CODE_CREATE_SHAREORDER_FAIL=3;
    public static final int CODE_FAIL_SHARE_HUOYAN = 4;
    public static final int CODE_SUCCESS_SHARE_HUOYAN = 5;
    public static final int CODE_ENTER_SHARE = 6;
    /**
     * Lock for the four path collections and responseList; the token manager's state has its own
     * locks.
     */
    Object syncObject0 = new Object();
    /**
     * Paths with an upload thread running; notifySuccess and notrifyFail act only on paths still
     * listed here.
     */
    private List<String> onUpLoadList = new ArrayList<String>();
    private Map<String, String> sucessSet = new HashMap<String,String>(); //本地路径 -> 上传后的资源地址
    /**
     * Failed paths; requestUpLoadPic takes them out again to retry them.
     */
    private List<String> failUpLoadList = new ArrayList<String>();
    /**
     * Paths waiting for a token; new ones are inserted at the front.
     */
    private List<String> waitUpLoadList = new ArrayList<String>();
    private Handler callbackHandler;
    /**
     * Shared instance from getInstance; managers from newInstance keep their own lists and never
     * touch this one.
     */
    private static UpLoadShareManager instance = null;

    private KakaApiProcesser apiProcesser = new KakaApiProcesser();
    private AccessTokenManager accessTokenManager = new AccessTokenManager();
    private UpLoader upLoad = new UpLoader();

    private UpLoadShareManager(){

    }

    private UpLoadShareManager(Handler handler){
        this();
        this.callbackHandler = handler;
    }


    public void setCallBackHandler(Handler callBackHandler){
        this.callbackHandler = callBackHandler;
    }

    /**
     * Drops the path from the pending and failed lists but keeps any success entry; an upload
     * still running for it then finds the path gone from onUpLoadList and its result is ignored.
     */
    public void cancelPic(String filepath){
        synchronized(getSyncObject0()){
            onUpLoadList.remove(filepath);
            failUpLoadList.remove(filepath);
            waitUpLoadList.remove(filepath);
        }
    }
    /**
     * Lazily created without a handler, so messages are only sent after setCallBackHandler.
     */
    public static  synchronized UpLoadShareManager getInstance(){
        if(instance == null){
            instance = new UpLoadShareManager();
        }
        return instance;
    }

    public static   UpLoadShareManager newInstance(Handler callbackHandler){
             return new UpLoadShareManager(callbackHandler);
    }
    /**
     * A path already present in any collection, including the success map, is ignored.
     */
    public void UpLoad(String file) {
        synchronized(getSyncObject0()) {
            upLoadPicImpl(file);
        }
    }

    private void upLoadPicIml(List<String> list) {
        for(String path:list){
            upLoadPicImpl(path);
        }
    }

    /**
     * Runs the upload on a new thread with up to three attempts: the first uses the given token,
     * later ones pull a fresh use from the manager, and a null token ends the loop. Only a null
     * result leads to another attempt; a success carrying uploadInfo reports resourceUri and
     * returns, and every other outcome breaks out to notrifyFail. Example: three null results give
     * three tries and then a failure.
     */
    private void upLoadPicImpl(String path, String accessToken) {

        KakaLog.logDebug("upload pic Impl");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String temp = accessToken;
                final int MAX_TRY = 3;
                // 只有在没有拿到返回结果时才重试
                for(int i = 0;i < MAX_TRY;++i){
                    if(i > 0){
                        temp = accessTokenManager.getAccessToken();
                    }
                    if(temp == null){
                        break;
                    }
                    ApiResult result = upLoad.syncUpLoadFile(path, temp);
                    if(result == null){
                        continue;
                    }
                    KakaApiResponse response = new KakaApiResponse();
                    response.parseResult((String) result.data);

                    if (response.success) {
                        KakaLog.logDebug("upload pic success");
                        // A success without uploadInfo falls through to the break and is marked
                        // failed.
                        if (response.data.containsKey("uploadInfo")) {
                            JSONObject object = response.data.getJSONObject("uploadInfo");
                            String resourceUri = object.getString("resourceUri");
                            notifySuccess(path, resourceUri);
                            return;
                        }
                    } else {
                        List<String> ret = response.ret;
                        boolean isSidInvalid = false;

                        if(ret != null){
                            for (String item : ret) {
                                if (item.contains("ERR_SID_INVALID")) {
                                    isSidInvalid = true;
                                    break;
                                }
                            }
                        }

                        // Session loss is reported to the handler and the path is then marked
                        // failed through notrifyFail.
                        if (isSidInvalid && callbackHandler != null) {
                            callbackHandler.obtainMessage(CODE_FAIL_SESSION_INVAILD).sendToTarget();
                            notrifyFail(path);
                            return;
                        }

                        // A missing ret or a token error code removes that token from the manager,
                        // yet the attempt still ends at the break instead of retrying; a session
                        // loss with no handler also ends up here.
                        if(ret == null || isAccessTokenInVaild(ret)){ //accesstoken失效
                            accessTokenManager.setAccessTokenVaild(temp);
                        }


                    }
                    break;
                }
                notrifyFail(path);

            }
        }).start();




    }

    private boolean notSupport(List<String> ret) {
        for (String item : ret) {
            if (item.contains("PARAM_ERR")) {

                return true;
            }
        }
        return false;
    }
    /**
     * True when any ret item contains either of the two token error codes.
     */
    private boolean isAccessTokenInVaild(List<String> ret) {
        for (String item : ret) {

            if (item.contains("FAIL_BIZ_MTOP_NO_TOKEN") || item.contains("FAIL_BIZ_MTOP_TOKEN_EXPIRE")) {

                return true;
            }
        }
        return false;
    }

    /**
     * Caller holds syncObject0. When getAccessToken returns null it has already started a token
     * request, whose arrival runs upLoadWait for the path queued here; otherwise one use of a
     * token has been spent on this path.
     */
    private void upLoadPicImpl(String path){

            if (!containPic(path)) {
                final String accessToken = accessTokenManager.getAccessToken();



                if (accessToken == null) {
                    waitUpLoadList.add(0,path);
                } else {
                    onUpLoadList.add(path);
                    upLoadPicImpl(path, accessToken);
                }
            }
    }

    private boolean containPic(String path){
        return waitUpLoadList.contains(path) || onUpLoadList.contains(path) || failUpLoadList.contains(path) || sucessSet.containsKey(path);

    }


    /**
     * Collects every path of rlist that is in the failed list; e.g. rlist [a, b] with b failed
     * gives outlist [b] and true.
     */
    private boolean hasFailed(List<String> rlist, List<String> outlist){
        boolean hasFailed=false;
        for(String item:rlist){
            if(failUpLoadList.contains(item)){
                outlist.add(item);
                hasFailed=true;
            }
        }
        return hasFailed;

    }

    /**
     * True only if every path has a success entry; matched entries go into surlList even when the
     * result is false. An empty rlist yields true with an empty map.
     */
    private boolean isSuccess(List<String> rlist,HashMap<String, String> surlList ) {
            boolean isSuccess = true;

            for (String item : rlist) {
                if (!sucessSet.containsKey(item)) {
                    isSuccess = false;
                }else{
                    surlList.put(item,sucessSet.get(item));
                }
            }



            return isSuccess;
    }



    /**
     * A caller's request for a set of paths; onResponse does nothing here, so a subclass override
     * receives the code and either the local-to-remote map on success or the failed paths.
     */
    public static class Response{
        public ArrayList<String> requestList;
        public Response(ArrayList<String> list){
            this.requestList = list;
        }
        public void onResponse(int code, HashMap<String,String> successList, List<String>failPath){

        }

    }

    private List<Response> responseList = new ArrayList<Response>();


    /**
     * Answers at once if every path already succeeded; otherwise queues the response, first
     * restarting any of its failed paths. Example: [a, b] with a succeeded and b failed removes b
     * from the failed list, uploads it again and leaves the response waiting. Paths unknown to
     * every collection are not started here.
     */
    public void requestUpLoadPic(Response response) {

    synchronized(getSyncObject0()) {
        List<String> rlist = response.requestList;
        HashMap<String, String> surlList = new HashMap<String, String>();

        if (isSuccess(rlist, surlList)) {
            response.onResponse(RESPONSE_SUCCESS, surlList,null);
        }else{
            List<String> outlist = new ArrayList<String>();
            if(hasFailed(rlist, outlist)){
                KakaLog.logDebug("upload hasFailed");
                failUpLoadList.removeAll(outlist);
                upLoadPicIml(outlist);
                responseList.add(response);
            }else{
                responseList.add(response);
            }
        }

    }
    }

    /**
     * Caller must hold syncObject0. Completes and removes each queued response whose paths all
     * succeeded, with RESPONSE_SUCCESS, or any of which failed, with RESPONSE_FAIL and those
     * paths; responses with paths still uploading or waiting stay queued.
     */
    private void checkResponse(){

        Iterator<Response> iterator = responseList.iterator();
        while(iterator.hasNext()) {
            Response response = iterator.next();
            List<String> rlist = response.requestList;
            HashMap<String, String> surlList = new HashMap<String, String>();
            if (isSuccess(rlist, surlList)) {

                response.onResponse(RESPONSE_SUCCESS, surlList,null);
                iterator.remove();
                continue;
            }
            List<String> outlist = new ArrayList<String>();
            if (hasFailed(rlist, outlist)) {
                iterator.remove();
                response.onResponse(RESPONSE_FAIL, null, outlist);
            }
        }
    }


    private Object getSyncObject0(){
        return syncObject0;
    }

    /**
     * Acts only while the path is still uploading, so a cancelled path or a second report for the
     * same path is ignored.
     */
    private void notrifyFail(String path){
        synchronized(getSyncObject0()) {
            if (onUpLoadList.contains(path)) {
                onUpLoadList.remove(path);
                failUpLoadList.add(path);
                if (callbackHandler != null) {
                    ArrayList<String> faillist = new ArrayList<String>();
                    faillist.add(path);
                    callbackHandler.obtainMessage(CODE_FAIL_UPLOAD, faillist).sendToTarget();
                }
                checkResponse();
            }
        }
    }

/**
 * Same guard as notrifyFail; records the remote address, reports the path, then rechecks queued
 * responses.
 */
private void notifySuccess(String path,String remotePath){
    synchronized(getSyncObject0()) {
        if (onUpLoadList.contains(path)) {
            onUpLoadList.remove(path);
            sucessSet.put(path, remotePath);
            KakaLog.logDebug("upload notifyUpload success:" + (callbackHandler == null));

            if (callbackHandler != null) {
                ArrayList<String> s = new ArrayList<String>();
                s.add(path);
                callbackHandler.obtainMessage(CODE_UPLOAD_SUCCESS, s).sendToTarget();

            }
            checkResponse();
        }
    }

}

/**
 * Moves every waiting path to failed and reports them in one message under the given code; queued
 * responses are rechecked even when nothing was waiting.
 */
private void notifyWaitListFail(int code){

    synchronized(getSyncObject0()) {
        ArrayList<String> faillist = new ArrayList<String>(waitUpLoadList);
        failUpLoadList.addAll(waitUpLoadList);
        if (!faillist.isEmpty()) {
            waitUpLoadList.clear();
            KakaLog.logDebug("upload fail:" + faillist.size() + "-" + faillist.get(0));

            if (callbackHandler != null) {
                callbackHandler.obtainMessage(code, faillist).sendToTarget();
            }

        }
        checkResponse();
    }
}

/**
 * Same as notifyWaitListFail except that responses with failed paths receive RESPONSE_SID_INVALID
 * instead of RESPONSE_FAIL.
 */
private void notifySidInvalid(int code){

    synchronized(getSyncObject0()) {
        ArrayList<String> faillist = new ArrayList<String>(waitUpLoadList);
        failUpLoadList.addAll(waitUpLoadList);
        if (!faillist.isEmpty()) {
            waitUpLoadList.clear();
            KakaLog.logDebug("upload fail:" + faillist.size() + "-" + faillist.get(0));

            if (callbackHandler != null) {
                callbackHandler.obtainMessage(code, faillist).sendToTarget();
            }

        }

        Iterator<Response> iterator = responseList.iterator();
        while(iterator.hasNext()) {
            Response response = iterator.next();
            List<String> rlist = response.requestList;
            HashMap<String, String> surlList = new HashMap<String, String>();
            if (isSuccess(rlist, surlList)) {

                response.onResponse(RESPONSE_SUCCESS, surlList,null);
                iterator.remove();
                continue;
            }
            List<String> outlist = new ArrayList<String>();
            if (hasFailed(rlist, outlist)) {
                iterator.remove();
                response.onResponse(RESPONSE_SID_INVALID, null, outlist);

            }
        }
    }
}

/**
 * Runs after a new token is stored. Each waiting path spends one use of a token; a path that gets
 * none stays waiting, and that null return has started another token request.
 */
private void upLoadWait(){
    synchronized(getSyncObject0()) {
        KakaLog.logDebug("upload wait");
        Iterator iterator = waitUpLoadList.iterator();
        while (iterator.hasNext()) {
            String path = (String) iterator.next();
            String accessToken = accessTokenManager.getAccessToken();

            if (accessToken != null) {
                KakaLog.logDebug("upload pic:" + path);
                iterator.remove();
                onUpLoadList.add(path);
                upLoadPicImpl(path, accessToken);

            }
        }
    }
}

/**
 * Token with a use budget parsed from tryNum. Example: tryNum "2" lets two accessThis calls return
 * the token, after which num is 0 and isSessionValid is false.
 */
class AccessToken{
    public void init() {
        // Integer.valueOf throws NumberFormatException when tryNum is not a decimal integer.
        this.num = Integer.valueOf(tryNum);
    }
    public String accessThis(){
        num--;
        return accessToken;
    }
    public boolean isSessionValid(){
        return num > 0;
    }

    public String tryNum;
    public String validTime;
    public String accessToken;
    public int num;
}


    /**
     * Holds tokens fetched from the server; list is guarded by this manager's monitor and
     * pendingRequests by mutex0.
     */
    class AccessTokenManager {
        public AccessTokenManager() {
            list = new ArrayList<AccessToken>();
        }
        public void addAccessToken(AccessToken token) {
            synchronized(this) {
                list.add(token);
            }
        }
        /**
         * Removes every entry whose string equals the given token, so later getAccessToken calls
         * cannot return it.
         */
        public void setAccessTokenVaild(String accessToken){
            synchronized(this) {
                Iterator<AccessToken> iterator = list.iterator();
                while (iterator.hasNext()) {
                    AccessToken token = iterator.next();

                    if (token.accessToken.equals(accessToken)) {
                        KakaLog.logDebug("upload remvove");
                        iterator.remove();
                    }
                }
            }
        }


        /**
         * Returns the first token with uses left, spending one. Used-up tokens stay in the list;
         * when none has a use left, a request is started and null is returned.
         */
        public String getAccessToken() {
            synchronized(this) {
                for (AccessToken token : list) {
                    if (token.isSessionValid()) {
                        String accessToken = token.accessThis();
                        return accessToken;
                    }
                }


                requestAccessToken();
                return null;
            }

        }

        public boolean hasAccessToken() {
            synchronized(this) {
                for (AccessToken token : list) {
                    if (token.isSessionValid()) {

                        return true;
                    }
                }

                return false;
            }
        }
        /**
         * Count of outstanding token requests; a request is only sent when it is zero.
         */
        Object mutex0 = new Object();
        int pendingRequests = 0;
        /**
         * Reached with this manager's monitor held from getAccessToken; the request is
         * asynchronous and its reply arrives in onDataArrive.
         */
        public void requestAccessToken() {

            KakaLog.logDebug("upload requestAccessionToken");
            synchronized(mutex0) {
                if (pendingRequests > 0) {
                    KakaLog.logDebug("upload requestAccessionToken return");
                    return;
                }
                ++pendingRequests;
            }



                KakaLog.logDebug("upload getUpLoadFileToken");
                apiProcesser.getUpLoadFileToken(new AsyncDataListener() {
                    @Override
                    public void onProgress(String url, int progress, int total) {
                    }


                    @Override
                    public void onDataArrive(ApiResult result) {
                        if (result.isSuccess()) {
                            KakaLog.logDebug("upload getUpLoadFileToken success");
                            CodeApiResponse response = new CodeApiResponse();
                            response.parseResult(new String(result.bytedata));

                        // The counter drops before the reply is handled, so a token shortage
                        // inside upLoadWait below can start the next request.
                        synchronized(mutex0) {
                            --pendingRequests;
                        }
                            if (!response.success) {
                                boolean isSidInvalid = false;
                                List<String> ret = response.ret;
                                // ERR_SID_INVALID in ret fails the waiting paths with the session
                                // code and sends the session message; any other failure goes to
                                // notifyWaitListFail.
                                for (String item : ret) {
                                    if (item.contains("ERR_SID_INVALID")) {
                                        isSidInvalid = true;
                                        break;
                                    }
                                }
                                if (isSidInvalid) {
                                    KakaLog.logDebug("upload api.success fail-session invalid");
                                    notifySidInvalid(CODE_FAIL_UPLOAD);
                                    if (callbackHandler != null) {
                                        callbackHandler.obtainMessage(CODE_FAIL_SESSION_INVAILD, "SESSION过期").sendToTarget();
                                    }

                                } else {
                                    KakaLog.logDebug("upload api.success fail-session other error");
                                    notifyWaitListFail(CODE_FAIL_UPLOAD);
                                }


                            } else {
                                KakaLog.logDebug("upload api.success success");
                                JSONObject object = response.data;
                                KakaLog.logDebug("upload before uploadwait");
                                AccessToken accessToken = new AccessToken();
                                String tryNum = object.getString("tryNum");
                                String accessTokenStr = object.getString("accessToken");
                                String validTime = object.getString("validTime");
                                accessToken.tryNum = tryNum;
                                accessToken.accessToken = accessTokenStr;
                                accessToken.validTime = validTime;
                                KakaLog.logDebug("upload tryNum:"+tryNum+"-validTime:"+validTime);
                                accessToken.init();
                                // A tryNum of 0 or less gives a token with no uses, which fails
                                // the waiting list instead of being stored.
                                if(!accessToken.isSessionValid()){
                                    notifyWaitListFail(CODE_FAIL_UPLOAD);
                                }else {
                                    addAccessToken(accessToken);
                                    upLoadWait();
                                }
                            }
                        } else {

                            KakaLog.logDebug("upload getUpLoadFileToken fail");
                                synchronized(mutex0) {
                                --pendingRequests;
                                }
                                // Any transport failure fails every waiting upload; this runs
                                // after mutex0 is released and then takes syncObject0.
                                notifyWaitListFail(CODE_FAIL_UPLOAD);
                            }

                    }
                });


        }


        List<AccessToken> list ;
    }





}
