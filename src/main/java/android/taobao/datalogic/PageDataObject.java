/*
 * Carries one fetched page: its items, status code and message, total count and raw API result;
 * isSuccess treats a null code as success.
 */
package android.taobao.datalogic;

import android.taobao.apirequest.ApiResult;
import android.text.TextUtils;

public class PageDataObject {

	public static final int INVALID_PAGE_SIZE = -2;

	public String errorCode;
	public String errStr;
	public int totalnum = -1;
	public ApiResult result;

	public boolean isSuccess() {
		return errorCode != null ? TextUtils.equals(errorCode, "SUCCESS") : true;
	}

	protected boolean isCached = false;
	protected int dealedTime = 0;
	public ItemDataObject[] data = null;
}
