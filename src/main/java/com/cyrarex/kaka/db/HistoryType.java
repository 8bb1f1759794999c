package com.cyrarex.kaka.db;

public interface HistoryType {
	/**
	 * Used when the type cannot be determined.
	 */
	int HIS_TYPE_UNKONW = -1;
	int HIS_TYPE_PRODUCT = 0; //商品
	int HIS_TYPE_AUCTION = 1; //宝贝
	int HIS_TYPE_OCR = 2;  //取词
	int HIS_TYPE_TEXT = 3; //感光
	int HIS_TYPE_AUDIO = 4; //语音
	int HIS_TYPE_VIDEO = 5; //视频
	int HIS_TYPE_IDCARD = 6; //身份证
	int HIS_TYPE_TRAINTIC = 7; //车票
	int HIS_TYPE_IMAGE = 8; //图片
	int HIS_TYPE_APP = 9; //APP
	int HIS_TYPE_URL = 10; //URL
	/**
	 * Each constant is the stored integer for one history type, so existing values must not be
	 * renumbered.
	 */
	int HIS_TYPE_TBCASH = 11; //淘点点
	int HIS_TYPE_POSTER = 12;   //海报
	int HIS_TYPE_FASTMAIL = 13;   //快递单
	int HIS_TYPE_SEARCH =  14;  //搜索
	int HIS_TYPE_STORE =  15;  //店铺收藏
	

}
