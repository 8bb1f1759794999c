/*
 * A Handler that drives one share. onItemClick records the chosen item and checks its access token
 * through the processor factory. With a valid token it posts SHARE_REQUEST_SHAREDATA with the item
 * to itself; otherwise it starts a bind. A web bind opens AuthWebActivity for a result, and
 * onActivityResult re-posts SHARE_REQUEST_SHAREDATA for the stored item when the bind succeeds.
 * share(item) asks ShareZoneProcesser for a share order, builds a URL from the returned code,
 * composes text and a picture path for the item's type, and hands them to the web or client
 * processor. Static helpers let other classes check tokens, bind or share without an instance.
 */
package com.cyrarex.kaka.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.taobao.util.StringUtils;

import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.ShareBase0Activity;
import com.cyrarex.kaka.mtop.model.ShareContent;
import com.cyrarex.kaka.share.ShareConfig.TYPE_SHARE;
import com.cyrarex.kaka.util.KakaLog;
import com.cyrarex.kaka.util.KakaMediaProvider;
import com.cyrarex.kaka.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 这个handler代表的是分享动作
 * 
 */
public class ShareHandler extends Handler implements OnItemClickListener {

	public static final String KEY_PIC = "key_pic";
	public static final String KEY_SHAREDATA = "key_sharedata";
	/**
	 * This is the Intent extra under which the web-auth result carries its Bundle. The
	 * activity-result methods pass that Bundle to onBindResultBack.
	 */
	public static final String KEY_AUTH_BUNDLE = "key_auth_bundle";
	public static final String KEY_CONTENT = "key_content";
	/**
	 * These are compared with resultCode in the activity-result methods; any other result code is
	 * ignored there.
	 */
	public static final int WEB_AUTH_RESULT_OK = 100;
	public static final int WEB_AUTH_RESULT_FAIL = 101;

	/**
	 * These are message what codes posted to this handler or to callBackHandler. The values 6 and
	 * 7 are also what the int OnActivityResult returns.
	 */
	public static final int SHARE_DATA_FAIL = 3;

	public static final int SHARE_DATA_SUCCESS = 4;

	public static final int SHARE_REQUEST_SHAREDATA = 5;

	public static final int SHARE_REQUEST_BIND_SUCCESS = 6;

	public static final int SHARE_REQUEST_BIND_FAIL = 7;

	/**
	 * getRequestCode gives this code only to SINA web binds, and it is the only request code the
	 * activity-result methods act on after a successful result.
	 */
	public static final int SINA_REQUEST_CODE = 1111;

	Activity context;

	/**
	 * It is set on every item click and read again after a successful web bind, so the chosen item
	 * survives the trip through the auth activity.
	 */
	private ShareItem currShareItem;

	/**
	 * The single-argument constructor leaves this null, so every use checks it first.
	 */
	Handler callBackHandler;

	/**
	 * share(ShareItem) needs this. The single-argument constructor leaves it null until
	 * setShareZoneProcesser is called.
	 */
	private ShareZoneProcesser shareProcesser;
	public PreHandleResponse response;

	public ShareHandler(Activity context, ShareZoneProcesser shareProcesser,
			Handler callBackHandler) {
		this.context = context;
		this.shareProcesser = shareProcesser;
		this.callBackHandler = callBackHandler;
	}

	public ShareHandler(Activity context) {
		this.context = context;
	}
	
	public void setShareZoneProcesser(ShareZoneProcesser shareProcesser){
		this.shareProcesser=shareProcesser;
	}

	public ShareItem getCurrentShareItem() {
		return currShareItem;
	}

	@Override
	public void onItemClick(ShareItem item) {
		currShareItem = item;
		// The previous response is cleared so nothing from an earlier share carries into this one.
		response = null;
		// Tokens are looked up again on every click through the factory, not cached on the item.
		if (!isAccessTokenValid(item.type, item.auth_type, context)) {
			KakaLog.logDebug("accessTokenVAILD");
			bind(item.type, item.auth_type, context, this, this.callBackHandler);
		} else {
			KakaLog.logDebug("accessTokenVAILD");
			// The item rides on the message, so the share step runs later on this handler's looper
			// instead of inside the click.
			obtainMessage(SHARE_REQUEST_SHAREDATA, item).sendToTarget();
		}
	}

	/**
	 * The item must already carry its share data as a List of ShareContent. The callback casts
	 * context to ShareBase0Activity, so this handler must have been built with such an activity.
	 */
	public void share(final ShareItem item) {

		shareProcesser
				.requestShareOrder(
						item,
						new ShareZoneProcesser.RequestShareOrderResponse() {

							@Override
							public void onResponse(String shareId,
									String shareCode) {
								String url = generateShareUrl(shareId,
										shareCode);
								share(item, url,
										(ShareBase0Activity) context);
							}

						});

	}

	private void share(ShareItem item, String url, ShareListener back) {
		int authType = item.auth_type;
		TYPE_SHARE type = item.type;
		// The text and the picture path are both built from the same item and URL before the auth
		// mode picks a processor.
		String content = generateContent(item, url);

		String path = generatePicPath(item, url);
		if (authType == ShareConfig.AUTH_WEB) {
			IWebAuthShareProcesser processWebAuth = ProcesserFactory
					.getWebAuthProcesser(type, context);
			processWebAuth.share(content, path, context);
		} else if (authType == ShareConfig.AUTH_CLIENT) {
			IClientAuthShareProcesser processeClient = ProcesserFactory
					.getClientAuthProcesser(type, context);
			processeClient.shareContentWithPic(context, content, path);
		}
	}

	/**
	 * For SINA and SHORT_MESSAGE the text and URL are joined by a space, so text "hi" with URL u
	 * gives "hi u". For both WEIXING types they are joined by two Utils.getSplit() separators.
	 * Empty text is replaced by a fixed default for each type first. Any other type returns the
	 * initial literal.
	 */
	public String generateContent(ShareItem item, String url) {

		// Only the first ShareContent in the list is used, so the list must hold at least one
		// element.
		ShareContent content=((List<ShareContent>)(item.getShareData())).get(0);
		String text=content.getText();
		

		String result = "aaa";
		if (item.type == TYPE_SHARE.SINA) {
			if (StringUtils.isEmpty(text)) {
				text = "我创建的一个分享(一淘火眼),详情点击";
			}
			result = text + " " + url;
		} else if (item.type == TYPE_SHARE.WEIXING
				|| item.type == TYPE_SHARE.WXSCENE_TIME_LINE) {
			if (StringUtils.isEmpty(text)) {
				text = "创建的一个分享(一淘火眼)";
			}
			result = text + Utils.getSplit() + Utils.getSplit() + url;
		}else if (item.type == TYPE_SHARE.SHORT_MESSAGE){
			if (StringUtils.isEmpty(text)) {
				text = "我创建的一个分享(一淘火眼),详情点击";
			}
			result = text + " " + url;
		}
		return result;
	}

	/**
	 * SINA gets a composed picture from getSinaPicPath. The WEIXING types go through
	 * getWxThumbPath, which returns an empty string, and every other type also gets an empty
	 * string.
	 */
	public String generatePicPath(ShareItem item, String url) {
		String result = "";
		if (item.type == TYPE_SHARE.SINA) {
			result = getSinaPicPath(item, url);
		} else if (item.type == TYPE_SHARE.WEIXING
				|| item.type == TYPE_SHARE.WXSCENE_TIME_LINE) {
			result = getWxThumbPath(item, url);
		}
		return result;
	}

	private String getWxThumbPath(ShareItem item, String url) {
		return "";
	}

	/**
	 * This takes the four picture fields of the first ShareContent, in order, and passes them with
	 * fixed arguments to KakaMediaProvider.getJigsaw, returning the path it gives back. The cast
	 * needs the share data to be an ArrayList, not just any List.
	 */
	private String getSinaPicPath(ShareItem item, String url) {
		KakaMediaProvider mediaProvider = new KakaMediaProvider(
				KakaApplication.getContext());
		ArrayList<ShareContent> list = (ArrayList<ShareContent>) item.getShareData();
		ArrayList<String> cons = new ArrayList<String>();
		cons.add(list.get(0).getPic1());
		cons.add(list.get(0).getPic2());
		cons.add(list.get(0).getPic3());
		cons.add(list.get(0).getPic4());

		// The array is sized to the four collected entries, so toArray fills it in place.
		String[] pics = new String[cons.size()];
		String jigasw = mediaProvider.getJigsaw(440, "aaaa", "aaa", "aaa",
				cons.toArray(pics));
		KakaLog.logDebug("-jigasw:" + jigasw);
		return jigasw;
	}

	/**
	 * Only shareCode is used: it becomes the shareCode query value after a fixed base. shareId
	 * does not affect the result.
	 */
	public String generateShareUrl(String shareId, String shareCode) {
		return "www.share.example:?shareCode="+shareCode;
	}

	/**
	 * This makes the same web-or-client choice as the private share. Only the web-auth path
	 * receives the listener.
	 */
	public static void shareContentWithPic(int authType, TYPE_SHARE type,
			Context context, String text, String bitmapPath, ShareListener back) {
		if (authType == ShareConfig.AUTH_WEB) {
			IWebAuthShareProcesser processWebAuth = ProcesserFactory
					.getWebAuthProcesser(type, context);
			processWebAuth.shareContentWithPic(context, text, bitmapPath, back);
		} else if (authType == ShareConfig.AUTH_CLIENT) {
			IClientAuthShareProcesser processeClient = ProcesserFactory
					.getClientAuthProcesser(type, context);
			processeClient.shareContentWithPic(context, text, bitmapPath);
		}
	}

	public static void shareContent(int authType, TYPE_SHARE type,
			Context context, String text, ShareListener back) {
		if (authType == ShareConfig.AUTH_WEB) {
			IWebAuthShareProcesser processWebAuth = ProcesserFactory
					.getWebAuthProcesser(type, context);
			processWebAuth.shareContent(context, text, back);
		} else if (authType == ShareConfig.AUTH_CLIENT) {
			IClientAuthShareProcesser processeClient = ProcesserFactory
					.getClientAuthProcesser(type, context);
			processeClient.shareContent(context, text);
		}
	}

	/**
	 * This returns false when authType is neither AUTH_WEB nor AUTH_CLIENT.
	 */
	public static boolean isAccessTokenValid(TYPE_SHARE type, int authType,
			Context activity) {
		boolean result = false;
		if (authType == ShareConfig.AUTH_WEB) {
			IWebAuthShareProcesser processWebAuth = ProcesserFactory
					.getWebAuthProcesser(type, activity);
			result = processWebAuth.isAccessTokenValid();

		} else if (authType == ShareConfig.AUTH_CLIENT) {
			IClientAuthShareProcesser processeClient = ProcesserFactory
					.getClientAuthProcesser(type, activity);
			result = processeClient.isAccessTokenValid();

		}
		return result;
	}

	/**
	 * Every type other than SINA gets request code 0.
	 */
	private static int getRequestCode(TYPE_SHARE type) {
		if (type == TYPE_SHARE.SINA) {
			return SINA_REQUEST_CODE;
		}
		return 0;
	}

	/**
	 * 这个方法失败的话,是要返回现在发的消息的
	 */
	public static void bind(TYPE_SHARE type, int authType, final Activity activity,
			final Handler handler, final Handler callBackHandler) {

		// A web bind starts AuthWebActivity for a result, and the outcome arrives later through
		// one of the activity-result methods. A client bind reports through the callback below.
		// That callback posts SHARE_DATA_FAIL with the message to handler and, when present,
		// SHARE_DATA_SUCCESS to callBackHandler, without checking the response code.
		if (authType == ShareConfig.AUTH_WEB) {
			IWebAuthShareProcesser processWebAuth = ProcesserFactory
					.getWebAuthProcesser(type, activity);
			processWebAuth.bind(activity, AuthWebActivity.class,
					getRequestCode(type));
		} else if (authType == ShareConfig.AUTH_CLIENT) {
			IClientAuthShareProcesser processeClient = ProcesserFactory
					.getClientAuthProcesser(type, activity);
			processeClient.bind(activity, new OnClientBindBack() {

				@Override
				public void onBack(int response, String msg) {
					handler.obtainMessage(SHARE_DATA_FAIL, msg).sendToTarget();
					if (callBackHandler != null) {
						callBackHandler.obtainMessage(SHARE_DATA_SUCCESS).sendToTarget();
					}
				}
			});
		}
	}

	public static void OnActivityResult(int requestCode, int resultCode,
			Intent data, Handler handler, Activity context) {
		// A failed result posts a bind failure whatever the request code is. A successful result
		// is acted on only for SINA_REQUEST_CODE.
		if (resultCode == WEB_AUTH_RESULT_FAIL) {
			handler.obtainMessage(SHARE_REQUEST_BIND_FAIL, "绑定失败")
					.sendToTarget();
		} else if (resultCode == WEB_AUTH_RESULT_OK) {
			if (requestCode == SINA_REQUEST_CODE) {
				IWebAuthShareProcesser processWebAuth = ProcesserFactory
						.getWebAuthProcesser(TYPE_SHARE.SINA, context);
				// data must be non-null here, since the auth Bundle is read from it.
				boolean isSuccess = processWebAuth.onBindResultBack(data
						.getBundleExtra(KEY_AUTH_BUNDLE));
				if (isSuccess) {
					handler.obtainMessage(SHARE_REQUEST_BIND_SUCCESS)
							.sendToTarget();
				} else {
					handler.obtainMessage(SHARE_REQUEST_BIND_FAIL, "绑定失败")
							.sendToTarget();
				}
			}
		}
	}

	/**
	 * 分享的时候返回6代表绑定成功，7代表绑定失败
	 */
	public static int OnActivityResult(int requestCode, int resultCode,
			Intent data, Activity context) {
		// Stays -1 when the request code is not SINA_REQUEST_CODE, or when the result code is
		// neither web-auth code.
		int result = -1;

		if (requestCode == SINA_REQUEST_CODE) {
			if (resultCode == WEB_AUTH_RESULT_FAIL) {
				result = SHARE_REQUEST_BIND_FAIL;
			} else if (resultCode == WEB_AUTH_RESULT_OK) {

				IWebAuthShareProcesser processWebAuth = ProcesserFactory
						.getWebAuthProcesser(TYPE_SHARE.SINA, context);
				boolean isSuccess = processWebAuth.onBindResultBack(data
						.getBundleExtra(KEY_AUTH_BUNDLE));
				if (isSuccess) {
					result = SHARE_REQUEST_BIND_SUCCESS;
				} else {
					result = SHARE_REQUEST_BIND_FAIL;
				}
			}
		}

		return result;
	}

	/**
	 * After a successful bind this re-posts SHARE_REQUEST_SHAREDATA with the stored item, so the
	 * flow resumes as if the token had been valid. After a failed bind it posts SHARE_DATA_FAIL to
	 * itself and sends SHARE_DATA_SUCCESS with the failure text to callBackHandler.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == WEB_AUTH_RESULT_FAIL) {
			KakaLog.logDebug("binding fail");
			obtainMessage(SHARE_DATA_FAIL, "绑定失败").sendToTarget();
		} else if (resultCode == WEB_AUTH_RESULT_OK) {
			if (requestCode == SINA_REQUEST_CODE) {
				IWebAuthShareProcesser processWebAuth = ProcesserFactory
						.getWebAuthProcesser(TYPE_SHARE.SINA, context);
				boolean isSuccess = processWebAuth.onBindResultBack(data
						.getBundleExtra(KEY_AUTH_BUNDLE));
				if (isSuccess) {
					KakaLog.logDebug("binding 成功");
					obtainMessage(SHARE_REQUEST_SHAREDATA, getCurrentShareItem())
							.sendToTarget();
				} else {
					KakaLog.logDebug("binding fail");
					if (callBackHandler != null) {
						callBackHandler.obtainMessage(SHARE_DATA_SUCCESS, "绑定失败")
								.sendToTarget();
					}

					obtainMessage(SHARE_DATA_FAIL, "绑定失败").sendToTarget();
				}
			}
		}
	}

}
