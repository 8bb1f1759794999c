package com.cyrarex.kaka.express;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.AsyncDataListener;
import android.taobao.util.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyrarex.kaka.login.Login;
import com.cyrarex.kaka.mtop.CodeApiResponse;
import com.cyrarex.kaka.mtop.KakaApiProcesser;
import com.cyrarex.kaka.mtop.model.JSONResultParser;
import com.cyrarex.kaka.mtop.model.OrderInfo;

import java.util.ArrayList;

/**
 * Looks a scanned code up as a mail number (mailtrace) and, for a Taobao parcel, queries its order.
 * Order answers go to the screen's handler under the what codes of CaptureFragment.MsgWhat and
 * HistoryFragment: 7 show progress, 8 order reply (arg1 0 order, 1 server error, 2 trace only),
 * 9 sign-in needed (obj the ExpressResult).
 */
public class ExpressCodeResolver {
	/**
	 * These must equal the what codes the screens' handlers read.
	 */
	private static final int MSG_SHOW_PROGRESS = 7;
	private static final int MSG_ORDER_REPLY = 8;
	private static final int MSG_NEED_LOGIN = 9;

	/**
	 * Answers the handler with arg1 1 and an ArrayList of ExpressResult when some company knows the
	 * number, else with arg1 0.
	 */
	public void requestExpress(Handler handler, String code) {
		// The reply comes through the handler with what 0.
		KakaApiProcesser.getInstance().searchExpress(code, new ExpresResponse1(handler));
	}

	/**
	 * A parcel without orders goes straight to its trace; an order asks for sign-in first, then
	 * the first order the user may see is fetched (queryOrderDetail); when none may be seen, the
	 * trace alone is shown.
	 */
	public void handleTaoExpress(final ExpressResult result, Context context, final Handler handler) {
		// No orders: the trace is shown as it is, with progress first so the screen's state
		// matches the order path.
		if (result.orderList.isEmpty()) {
			handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
			handler.obtainMessage(MSG_ORDER_REPLY, 2, 0, result).sendToTarget();
			return;
		}
		// No session: the user is asked to sign in and nothing is sent to the server.
		if (StringUtils.isEmpty(Login.getInstance(context).getSid())) {
			handler.obtainMessage(MSG_NEED_LOGIN, result).sendToTarget();
			return;
		}
		handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
		KakaApiProcesser.getInstance().searchTaoExpress(result.orderList, new AsyncDataListener() {

			@Override
			public void onProgress(String desc, int size, int total) {
			}

			@Override
			public void onDataArrive(ApiResult apiResult) {
				Message msg = handler.obtainMessage(MSG_ORDER_REPLY);
				// A failed request gives arg1 1 with a null obj.
				if (!apiResult.isSuccess()) {
					msg.arg1 = 1;
					msg.sendToTarget();
					return;
				}
				CodeApiResponse response = new CodeApiResponse();
				response.parseResult(apiResult.bytedata);
				if (response.success) {
					OrderInfo info = JSONResultParser.parseTaoOrderSearch(response.data);
					// The order keeps its ExpressResult so the screen can show the trace beside
					// it.
					info.setExpressResult(result);
					response.parseObj = info;
					msg.arg1 = 0;
					msg.obj = response;
				} else if (response.ret != null && response.ret.toString().contains("ERR_SID_INVALID")) {
					// An expired session is handled like a missing one.
					msg = handler.obtainMessage(MSG_NEED_LOGIN, result);
				} else {
					// A server refusal other than an expired session falls back to the trace
					// alone.
					msg.arg1 = 2;
					msg.obj = result;
				}
				msg.sendToTarget();
			}
		});
	}

	/**
	 * Reads the mailtrace reply: data.result lists, for each company that knows the number,
	 * {companyCode, companyName, mailNo, orderIds[], sections[{time, desc}]}.
	 */
	public static class ExpresResponse1 implements AsyncDataListener {
		private Handler mHandler;

		public ExpresResponse1(Handler handler) {
			mHandler = handler;
		}

		@Override
		public void onProgress(String desc, int size, int total) {
		}

		@Override
		public void onDataArrive(ApiResult apiResult) {
			ArrayList<ExpressResult> list = new ArrayList<ExpressResult>();
			if (apiResult.isSuccess()) {
				CodeApiResponse response = new CodeApiResponse();
				response.parseResult(apiResult.bytedata);
				// A failed request, or one with no data or result, leaves the list empty, and the
				// handler gets arg1 0.
				JSONArray records = response.success && response.data != null
						? response.data.getJSONArray("result") : null;
				for (int i = 0; records != null && i < records.size(); i++) {
					list.add(parseRecord(records.getJSONObject(i)));
				}
			}
			Message msg = mHandler.obtainMessage();
			if (list.isEmpty()) {
				msg.arg1 = 0;
			} else {
				msg.arg1 = 1;
				msg.obj = list;
			}
			msg.sendToTarget();
		}

		/**
		 * Fields missing from the record become null, and missing arrays leave the lists empty.
		 */
		private static ExpressResult parseRecord(JSONObject record) {
			ExpressResult result = new ExpressResult();
			result.companyCode = record.getString("companyCode");
			result.companyName = record.getString("companyName");
			result.mExpressCode = record.getString("mailNo");
			JSONArray sections = record.getJSONArray("sections");
			for (int i = 0; sections != null && i < sections.size(); i++) {
				JSONObject step = sections.getJSONObject(i);
				ExpressResult.Section section = new ExpressResult.Section();
				section.time = step.getString("time");
				section.desc = step.getString("desc");
				result.selections.add(section);
			}
			JSONArray orders = record.getJSONArray("orderIds");
			for (int i = 0; orders != null && i < orders.size(); i++) {
				result.orderList.add(orders.getString(i));
			}
			return result;
		}
	}
}
