/*
 * Builds MTOP request URLs from an API name, a version and selected parameters, and parses
 * responses into an `ApiResult`. Several methods are hooks that return null here: `getSid`,
 * `getEcode`, `generateCustomParam` and `syncCustomPaser`. `getApiUrl` clears the shared
 * `TaoApiRequest`, adds `api` and `v`, adds sid and ecode when the hooks return non-empty values,
 * and copies a subset of `mParam` into the data parameters. It then signs against the global base
 * URL. `syncPaser` either parses through `ApiResponse` plus the custom parser hook, or
 * deserialises the bytes with fastjson into `mDoClass`.
 */
package android.taobao.apirequest;

import android.taobao.common.SDKConfig;
import android.taobao.datalogic.DLConnectorHelper;
import android.taobao.datalogic.Parameter;
import android.taobao.util.StringUtils;
import android.taobao.util.TaoLog;

import com.alibaba.fastjson.JSON;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class MTopDLConnectorHelper implements DLConnectorHelper {
	private static final String TAG = "MTopDLConnectorHelper";
	public static final String API_KEY = "api";
	public static final String VERSION_KEY = "v";
	protected String mVersion;
	protected String mApi;
	String baseUrl;
	protected Parameter mParam;
	/**
	 * One request object is reused for every URL; `getApiUrl` resets it first so that parameters
	 * from an earlier call, including those `generalRequestUrl` adds, do not carry over.
	 */
	protected TaoApiRequest mRequest;

	public MTopDLConnectorHelper() {
		mNeedCustomParser = false;
		mRequest = new TaoApiRequest();
	}

	protected String getSid() {
		return null;
	}

	protected String getEcode() {
		return null;
	}

	public String getApiUrl() {
		mRequest.resetParams();
		mRequest.addParams(API_KEY, mApi);
		mRequest.addParams(VERSION_KEY, mVersion);
		String sid = getSid();
		TaoLog.Logd("test", "MTopDLConnectorHelper--getApiUrl==" + sid);
		String ecode = getEcode();
		if (!StringUtils.isEmpty(sid))
			mRequest.addParams("sid", sid);
		if (!StringUtils.isEmpty(ecode))
			mRequest.addParams("ecode", ecode);
		// Only keys that both appear in `generateCustomParam`'s list and exist in `mParam` are
		// sent. For example, a list of q and page with an `mParam` holding only q sends only q. A
		// null list sends none.
		if (mParam != null) {
			List<String> paramKeyList = generateCustomParam();
			if (paramKeyList != null) {
				Iterator<String> itr = paramKeyList.iterator();
				while (itr.hasNext()) {
					String key = itr.next();
					if (mParam.containsKey(key)) {
						mRequest.addDataParam(key, mParam.getValue(key));
					}
				}
			}
		}

		// Uses the global base URL, not the `baseUrl` field, and the one-argument overload, which
		// always signs.
		return mRequest
				.generalRequestUrl(SDKConfig.getInstance().getGlobalBaseUrl());
	}

	protected List<String> generateCustomParam() {
		return null;
	}

	private Class<?> mDoClass;

	public Class<?> getDoClass() {
		return mDoClass;
	}

	public void setDoClass(Class<?> cls) {
		this.mDoClass = cls;
	}

	protected Object syncCustomPaser(JSONObject jsonBO) {

		return null;
	}

	protected boolean mNeedCustomParser;

	public void setNeedCustomParser(boolean need) {
		mNeedCustomParser = need;
	}

	public Object syncPaser(byte[] bytes) {
		ApiResult apiResult;
		String result = bytes != null ? new String(bytes) : null;
		TaoLog.Logd(TAG, "result : " + result);
		if (bytes == null || bytes.length == 0) {
			TaoLog.Loge(TAG, "PARSE INPUT PARMA IS NULL OR LENGHT = 0");
			apiResult = new ApiResult(-1000);
		} else {
			try {
				Object object = null;
				TaoLog.Logd("test", " MTopDLConnectorHelper--syncPaser()--" +
						"mNeedCustomParser==" + mNeedCustomParser);
				// The custom path hands the parsed `data` JSON to the hook, and its result is
				// always wrapped with code 200, whatever error code the response carries.
				if (mNeedCustomParser) {
					ApiResponse response = new ApiResponse();
					response.parseResult(result);
					JSONObject responseObj = response.data;
					Object customObj = syncCustomPaser(responseObj);
					apiResult = response2ApiResult(response, customObj);
					TaoLog.Logd("test", "MTopDLConnectorHelper--syncPaser()--" +
							"errCode==" + apiResult.errCode);
				} else {
					Class<?> doClass = this.getDoClass();
					// Without a DO class nothing is parsed, so `object2ApiResult` receives null
					// and returns the -1000 result.
					if(doClass != null)
						object = JSON.parseObject(bytes, doClass);
					apiResult = object2ApiResult(object);
				}
			} catch (Exception e) {
				TaoLog.Loge(TAG, "PARSE EXCEPTION");
				apiResult = new ApiResult(-1000);
			}
		}
		return apiResult;
	}

	/**
	 * Same mapping as in `MTOPConnectorHelper`: 200 with errCode and errInfo when `ret` is
	 * non-empty, `resultCode` -1000 when it is empty, and -1000 for null or non-BaseOutDo input.
	 */
	protected ApiResult object2ApiResult(Object object) {
		ApiResult apiResult;
		if (object != null && object instanceof BaseOutDo) {
			BaseOutDo baseoutDo = (BaseOutDo) object;
			apiResult = new ApiResult(200);
			apiResult.data = baseoutDo;
			String[] ret = baseoutDo.getRet();
			if (ret != null && ret.length > 0) {
				ApiResponse apiResp = new ApiResponse();
				apiResp.parserRet(ret);
				apiResult.errCode = apiResp.errCode;
				apiResult.errDescription = apiResp.errInfo;
			} else {
				TaoLog.Loge(TAG, "PARSE RET IS NULL OR LENGTH IS ZERO ");
				apiResult.resultCode = -1000;
			}
		} else {
			TaoLog.Loge(TAG, "PARSE INPUT PARMA IS NULL ");
			apiResult = new ApiResult(-1000);
		}

		return apiResult;
	}

	protected ApiResult response2ApiResult(ApiResponse apiResp,
			Object outDOObject) {
		// Code 200 only means a response was parsed; callers must check `errCode` for the API
		// outcome.
		ApiResult apiResult = new ApiResult(200);
		apiResult.data = outDOObject;
		apiResult.errCode = apiResp.errCode;
		apiResult.errDescription = apiResp.errInfo;
		return apiResult;
	}

	public void setParam(Parameter param) {
		this.mParam = param;
	}
}
