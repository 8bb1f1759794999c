/*
 * Builds an API request URL from a request object and turns response bytes into an `ApiResult`.
 * Callers first set the input object, the data and top-level parameters, the sign flag and the
 * convertor. `getApiUrl` then runs `preProcess`, which reads the public fields `VERSION`,
 * `API_NAME`, `NEED_ECODE` and `ORIGINALJSON` from the input object by reflection and fills a new
 * `MTaoApiRequest` that produces the URL. `syncPaser` parses bytes with fastjson into
 * `outDOClass`, and `object2ApiResult` maps the `ret` array of a `BaseOutDo` to an error code and
 * description. A failure at any stage gives an `ApiResult` built with -1000.
 */
package android.taobao.apirequest;

import android.taobao.common.SDKConfig;
import android.taobao.datalogic.DLConnectorHelper;
import android.taobao.datalogic.Parameter;
import android.taobao.util.TaoLog;

import com.alibaba.fastjson.JSON;

public class MTOPConnectorHelper implements DLConnectorHelper {
	

	private static final String TAG = "MTOPConnectorHelper";

	/**
	 * Set through `setExcludeDataParam`; its entries become top-level request parameters rather
	 * than entries inside the data parameter.
	 */
	protected Parameter mParam;

	/**
	 * Defaults to signing and is passed straight to `generalRequestUrl`.
	 */
	private boolean mSign = true;

	protected Class<?> outDOClass;

	public static final String ERR_CODE = "ERR_CODE";

	public static final String FAIL = "FAIL";

	public static final String KEY = "KEY";

	public static final String SUCCESS = "SUCCESS";

	public static final String VALUE = "VALUE";

	protected Object inputObj;

	/** The instance of the provider of the ecode */
	protected IEcodeProvider provider;

	/**
	 * Read once, when the class is initialised, so later changes to the global base URL do not
	 * reach this field.
	 */
	static String defaultBaseUrl = SDKConfig.getInstance().getGlobalBaseUrl();

	/**
	 * Null after the one-argument constructor; `preProcess` replaces a null or blank value with
	 * `defaultBaseUrl`, and that replacement stays in the field.
	 */
	private String baseUrl;
	
	/**
	 * Filled only by `preProcess` when the input object has a non-null `API_NAME`, so `getApi`
	 * returns null until a URL has been built.
	 */
	private String api;

	public MTOPConnectorHelper(Class<?> outputDOClass) {
		provider = SDKConfig.getInstance().getGlobalIEcodeProvider();
		if (outputDOClass == null) {
			TaoLog.Loge(TAG, "OutPutDOClass IS NULL");
		}
		this.outDOClass = outputDOClass;
		baseUrl = null;
	}

	public MTOPConnectorHelper(Class<?> outputDOClass, String Url) {
		provider = SDKConfig.getInstance().getGlobalIEcodeProvider();
		this.outDOClass = outputDOClass;
		baseUrl = Url;
	}

	/**
	 * When set, added once as a data parameter, before any other data parameter, and again as the
	 * last top-level parameter.
	 */
	private String mNewSid = null;

	/**
	 * Set through `setParam`; its entries go into the data parameter group.
	 */
	protected Parameter mDataParam;
	/**
	 * Get the URL
	 */
	public String getApiUrl() {
		// A fresh request is built on each call, so the URL reflects whatever state the setters
		// have set at that moment.
		MTaoApiRequest apiRequest = preProcess();
		apiRequest.setConvertor(mConvertor);
		String url = apiRequest.generalRequestUrl(baseUrl, mSign);
		TaoLog.Logd(TAG, "url:" + url);
		return url;
	}

	public void updateSid(String newSid) {
		mNewSid = newSid;
	}

	/**
	 * Builds the request from the input object and fills it with the
	 * necessary information and parameters.
	 */
	protected MTaoApiRequest preProcess() {
		// `ReflectUtil.convert` builds the request from `inputObj`; every step below only adds to
		// that request.
		MTaoApiRequest apiRequest = ReflectUtil.convert(inputObj);

		if (mNewSid != null)
			apiRequest.addDataParam("sid", mNewSid);

		if (inputObj != null) {
			Object versionObject = ReflectUtil.getPublicFieldValueByName(
					"VERSION", inputObj);
			if (versionObject != null) {
				String version = versionObject.toString();
				apiRequest.addParams("v", version);
			}

			Object apiObject = ReflectUtil.getPublicFieldValueByName(
					"API_NAME", inputObj);
			if (apiObject != null) {
				api = apiObject.toString();
				apiRequest.addParams("api", api);				
			}

			// The ecode is added only when `NEED_ECODE` is true and a provider was found at
			// construction.
			if (needEcode(inputObj) && provider != null)
				apiRequest.addParams("ecode", provider.getEcode());
			if (needJsonType(inputObj)) {
				apiRequest.addParams("type", "originaljson");
			}
		}

		if (baseUrl == null || baseUrl.trim().length() == 0) {
			baseUrl = defaultBaseUrl;
		}
		if(mDataParam != null){
			apiRequest.addDataParam(mDataParam.getKeyValueArray());
		}
	

		if (mParam != null)
			apiRequest.addParams(mParam.getKeyValueArray());

		if (mNewSid != null)
			apiRequest.addParams("sid", mNewSid);

		return apiRequest;
	}

	/**
	 * Determines if a ecode is required.
	 * 
	 * @param requestBO
	 *            the input DO object of request
	 * @return true if a ecode is required, otherwise false
	 */
	protected boolean needEcode(Object requestBO) {
		// A missing or null field counts as false; a non-Boolean value fails at the cast.
		Object needEcodeValue = ReflectUtil.getPublicFieldValueByName(
				"NEED_ECODE", requestBO);
		Boolean needEcode = false;
		if (needEcodeValue != null) {
			needEcode = (Boolean) needEcodeValue;
		}
		return needEcode;
	}

	protected boolean needJsonType(Object requestBO) {
		Object needJosnTypeValue = ReflectUtil.getPublicFieldValueByName(
				"ORIGINALJSON", requestBO);
		Boolean needJosnType = false;
		if (needJosnTypeValue != null) {
			needJosnType = (Boolean) needJosnTypeValue;
		}
		return needJosnType;
	}

	public Object syncPaser(byte[] bytes) {
		ApiResult apiResult;
		// Null or empty input is not parsed at all and gives the -1000 result.
		if (bytes == null || bytes.length == 0) {
			TaoLog.Loge(TAG, "PARSE INPUT PARMA IS NULL OR LENGHT = 0");
			apiResult = new ApiResult(-1000);
		} else {
			try {
				TaoLog.Logd(TAG, "result : " + new String(bytes));
				Object object = JSON.parseObject(bytes, outDOClass);
				apiResult = object2ApiResult(object);
			} catch (Exception e) {
				TaoLog.Loge(TAG, "PARSE EXCEPTION");
				apiResult = new ApiResult(-1000);
			}
		}
		return apiResult;
	}

	/**
	 * A BaseOutDo with a non-empty `ret` gives a 200 result carrying the errCode and errInfo from
	 * `parserRet`. If `ret` is empty, the object is still attached but `resultCode` is overwritten
	 * with -1000. A null object or any other type gives -1000.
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

	public void setInputObj(Object requestObj) {
		this.inputObj = requestObj;
	}

	public String getApi() {
		return api;
	}

	/**
	 * Sets `mDataParam`, the data parameters; `setExcludeDataParam` sets `mParam`, the top-level
	 * ones.
	 */
	public void setParam(Parameter param) {
		this.mDataParam = param;
	}

	public void setExcludeDataParam(Parameter param) {
		this.mParam = param;
	}

	public void setSign(boolean sign) {
		this.mSign = sign;
	}

	/**
	 * Applied to the request in `getApiUrl` without any null check.
	 */
	private ApiProxy.DataStrConvertor mConvertor;

	public void setConvertor(ApiProxy.DataStrConvertor convertor) {
		this.mConvertor = convertor;
	}
}
