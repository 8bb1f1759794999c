package com.cyrarex.kaka.express;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One company's answer for a mail number in the mailtrace reply: the company, the number, the
 * parcel's trace (newest first) and the Taobao orders sent under that number (empty when the
 * parcel is no Taobao order).
 */
public class ExpressResult {
	public String companyCode;
	public String companyName;
	public String mExpressCode;
	/**
	 * The trace, handed to ExpressActivity as the "section" extra.
	 */
	public ArrayList<Section> selections = new ArrayList<Section>();
	/**
	 * Order ids that handleTaoExpress queries, in the order of the reply.
	 */
	public ArrayList<String> orderList = new ArrayList<String>();

	/**
	 * One step of the trace: when ("yyyy-MM-dd HH:mm:ss") and what happened.
	 */
	public static class Section implements Serializable {
		/**
		 * Keep this value fixed while the fields stay compatible, so serialized sections still
		 * read back.
		 */
		private static final long serialVersionUID = 1L;
		public String time;
		public String desc;
	}
}
