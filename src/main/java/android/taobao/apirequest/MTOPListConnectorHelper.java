/*
 * Extends the MTOP connector so that a response is parsed into a `PageDataObject` holding a page
 * of `ItemDataObject` entries and a total count. After the same fastjson parse and
 * `object2ApiResult` step, the extraction mode depends on whether the input object has an
 * `API_NAME` field. Without it, the list and total are read from top-level fields, by default
 * `itemsArray` and `totalResults`. With it, either the data restructor supplies the page, or the
 * list and total are read from the `data` field, by default `list` and `num`. Failures leave
 * `data` null and `totalnum` at -1.
 */
package android.taobao.apirequest;

import android.taobao.datalogic.ItemDataObject;
import android.taobao.datalogic.PageDataObject;
import android.taobao.util.TaoLog;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class MTOPListConnectorHelper extends MTOPConnectorHelper {
	private static final String TAG = "MTOPListConnectorHelper";

	/**
	 * Consulted only when the input object has `API_NAME`; a result that is not a `PageDataObject`
	 * is ignored, and the page built so far is returned.
	 */
	private IDataRestructor dataRestructor;

	public void setDataRestructor(IDataRestructor restructor) {
		this.dataRestructor = restructor;
	}

	private String mDataListKey;

	public void setDataListKey(String key) {
		mDataListKey = key;
	}

	public String getDataListKey() {
		return mDataListKey;
	}

	private String mTotalNumKey;

	public void setTotalNumKey(String key) {
		mTotalNumKey = key;
	}

	public String getTotalNumKey() {
		return mTotalNumKey;
	}

	private List<String> mExtKey;

	public List<String> getmExtKey() {
		return mExtKey;
	}

	public void setmExtKey(List<String> mExtKey) {
		this.mExtKey = mExtKey;
	}

	public MTOPListConnectorHelper(Class<?> outputDO, String url) {
		super(outputDO, url);
	}

	public Object syncPaser(byte[] bytes) {
		PageDataObject pageData = new PageDataObject();
		// Returns early with errorCode "-1000" and no `result`, unlike the later paths, which
		// always attach the `ApiResult`.
		if (bytes == null || bytes.length <= 0) {
			TaoLog.Loge(TAG, "PARSE INPUT PARMA IS NULL OR LENGHT = 0---");
			pageData.errorCode = String.valueOf(-1000);
			return pageData;
		}
		TaoLog.Logv(TAG, "tag:" + (new String(bytes)) + "length:"
				+ bytes.length);
		ApiResult apiResult = null;
		Object outDOObj = null;
		try {
			// On a parse failure `outDOObj` stays null, so `object2ApiResult` gives the -1000
			// result and the non-success branch sets `totalnum` to -1.
			outDOObj = JSON.parseObject(bytes, outDOClass);
		} catch (Exception e) {
			TaoLog.Loge(TAG, "PARSE EXCEPTION");
			pageData.errorCode = String.valueOf(-1000);
		}
		apiResult = object2ApiResult(outDOObj);

		pageData.errorCode = apiResult.errCode;
		pageData.errStr = apiResult.errDescription;
		pageData.result = apiResult;

		if (pageData.result.isApiSuccess()) {
			try {
				// `API_NAME` on the input object selects the mode: null means the flat layout, and
				// any value means the nested `data` layout or the restructor.
				Object apiName = ReflectUtil.getPublicFieldValueByName(
						"API_NAME", inputObj);
				if (apiName == null) {
					String dataListKey = "itemsArray";
					if (getDataListKey() != null)
						dataListKey = getDataListKey();
					String totalNumKey = "totalResults";
					if (getTotalNumKey() != null)
						totalNumKey = getTotalNumKey();
					
					// The field must hold an `ItemDataObject[]`; anything else throws here and is
					// caught below.
					ItemDataObject[] list = (ItemDataObject[]) ReflectUtil
							.getFieldValueByName(dataListKey, outDOObj);
					pageData.data = list;
					Object totalNum = null;
					totalNum = ReflectUtil.getFieldValueByName(totalNumKey,
							outDOObj);
					if (totalNum != null) {
						// A non-numeric total throws `NumberFormatException`, which the catch
						// below turns into -1.
						pageData.totalnum = Integer.valueOf(totalNum.toString());
					}
				} else {
					if (dataRestructor != null) {
						Object restructorResult = dataRestructor
								.restruct(outDOObj);
						if (restructorResult instanceof PageDataObject)
							pageData = (PageDataObject) restructorResult;
					} else {
						String dataListKey = "list";
						if (getDataListKey() != null)
							dataListKey = getDataListKey();
						String totalNumKey = "num";
						if (getTotalNumKey() != null)
							totalNumKey = getTotalNumKey();

						// The list and total are looked up inside the object found under `data`,
						// not on the response object itself.
						Object datas = ReflectUtil.getFieldValueByName("data",
								outDOObj);
						if (datas == null)
							pageData.data = null;
						else {
							List<?> list;
							list = (List<?>) ReflectUtil.getFieldValueByName(
									dataListKey, datas);
							if (list != null && list.size() > 0) {
								// Each raw list element is wrapped in its own `ItemDataObject`, so
								// the page always holds `ItemDataObject` instances whatever type
								// the list contains.
								ItemDataObject[] data = new ItemDataObject[list
										.size()];
								for (int i = 0; i < list.size(); i++) {
									data[i] = new ItemDataObject();
									data[i].setData(list.get(i));
								}
								pageData.data = data;
							} else
								pageData.data = null;
							Object totalNum = ReflectUtil.getFieldValueByName(
									totalNumKey, datas);
							if (totalNum != null) {
								Integer tempInteger = Integer.valueOf(totalNum
										.toString());
								// An empty page counts as zero items. Example: a total of 5 with
								// 10 items gives -2.
								if (tempInteger >= (pageData.data == null ? 0 : pageData.data.length))
									pageData.totalnum = tempInteger;
								else
									pageData.totalnum = -2;
							}
						}
					}
				}
			} catch (Exception e) {
				// Any reflection, cast or number error discards the partial page and marks the
				// total as -1.
				pageData.data = null;
				pageData.totalnum = -1;
			}
		} else {
			// When the API does not report success, no extraction is tried and the page is marked
			// empty with total -1.
			pageData.data = null;
			pageData.totalnum = -1;
		}
		return pageData;
	}
}
