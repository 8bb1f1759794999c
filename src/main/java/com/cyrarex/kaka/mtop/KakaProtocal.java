/*
 * Integer card type codes, matched against each card's "cardNo" field by JSONResultParser and
 * stored in Card.type.
 */
package com.cyrarex.kaka.mtop;

public class KakaProtocal {
	public interface CardType {
		public static final int OTHER = -1;
		public static final int PRODUCT_DETAIL = 1;
		public static final int COMMENT = 2;
		@Deprecated
		public static final int ONLINE_PRICE = 3;
		/**
		 * 实体店报价
		 */
		public static final int OFFLINE_PRICE = 4;
		public static final int PROPS = 6;
		public static final int TMALL = 7;
		public static final int TAOBAO = 8;
		public static final int ELSEB2C = 9;
		public static final int TEXT = 12;
		public static final int EXTEND = 41;
		
		public static final int TAO_GOODS = 11;
		/**
		 * Shares the value 12 with TEXT, so one switch cannot list both as separate cases.
		 */
		public static final int TAO_SHOP = 12;
		public static final int SCAN_TO_LOGIN = 21;
	}
}
