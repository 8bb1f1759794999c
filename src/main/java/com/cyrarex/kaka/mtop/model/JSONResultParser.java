/*
 * Turns decoded JSON data into model objects: a barcode search result becomes a ProductInfo with
 * its card list, and an order search result becomes an OrderInfo with its order cells. Barcode
 * cards are chosen by their cardNo code, and auction cards also fill ProductInfo's price fields.
 * Both methods are static and keep no state.
 */
package com.cyrarex.kaka.mtop.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyrarex.kaka.mtop.KakaProtocal;
import com.cyrarex.kaka.util.KakaLog;

import java.util.List;

public class JSONResultParser {
	
	/**
	 * Copies the price and title of each auction with lowest == 1 into pInfo's online fields. If
	 * several auctions are flagged, even across cards, the last one wins; if none is flagged,
	 * pInfo is unchanged.
	 */
	private static void setLowest(ProductInfo pInfo, List<Auction> list){
		if(null == list || list.size() == 0){
			return;
		}
		for (Auction auction : list) {
			if(auction.lowest == 1){
				pInfo.onLinePrice = auction.price;
				pInfo.onLineTitle = auction.title;
			}
		}
	} 
	
	/**
	 * Reads barcode, epid and keyword, then walks cardList in order and appends one Card for each
	 * recognised cardNo. Codes with no case, such as TEXT or OTHER, are skipped. A missing
	 * cardList throws NullPointerException.
	 */
	public static ProductInfo parseBarSearch(JSONObject jsonData){
		ProductInfo info = new ProductInfo();
		info.code = jsonData.getString("barcode");
		info.epid = jsonData.getString("epid");
		info.keyWord = jsonData.getString("keyword");
		JSONArray array = jsonData.getJSONArray("cardList");
		for (int i = 0; i < array.size(); i++) {
			JSONObject cardData = array.getJSONObject(i);
			// getIntValue gives 0 for a missing cardNo, which matches no case.
			int cardType = cardData.getIntValue("cardNo");
			switch (cardType) {
			case KakaProtocal.CardType.PRODUCT_DETAIL:
				CardProductDetail infoCard = new CardProductDetail();
				info.title = infoCard.title = cardData.getString("title");
				info.pic = infoCard.pic = cardData.getString("pic");
				infoCard.propStr = cardData.getString("propStr");
				info.list.add(infoCard);
				break;
			case KakaProtocal.CardType.PROPS:
				// PROPS and COMMENT cards are rebuilt by fastjson from the card's own JSON,
				// filling the fields whose keys match.
				CardProperties prop = JSON.parseObject(cardData.toJSONString(), CardProperties.class);
				info.list.add(prop);
				break;
			case KakaProtocal.CardType.COMMENT:
				CardComments comment = JSON.parseObject(cardData.toJSONString(), CardComments.class);
				info.list.add(comment);
				break;
			case KakaProtocal.CardType.OFFLINE_PRICE:
				CardAuctions offlineS = new CardAuctions();
				offlineS.type = KakaProtocal.CardType.OFFLINE_PRICE;
				offlineS.list = JSON.parseArray(cardData.getString("auctionList"), Auction.class);
				// The first auction sets the offline price. An empty list throws
				// IndexOutOfBoundsException, and a missing auctionList gives null and a
				// NullPointerException.
				info.offLinePrice = offlineS.list.get(0).price;
				info.list.add(offlineS);
				break;
			case KakaProtocal.CardType.TAOBAO:
				CardAuctions taobaoS = new CardAuctions();
				taobaoS.type = KakaProtocal.CardType.TAOBAO;
				taobaoS.list = JSON.parseArray(cardData.getString("auctionList"), Auction.class);
				// Taobao, Tmall and ELSEB2C cards follow the same steps and differ only in type.
				setLowest(info, taobaoS.list);
				info.list.add(taobaoS);
				break;
			case KakaProtocal.CardType.TMALL:
				CardAuctions tmall = new CardAuctions();
				tmall.type = KakaProtocal.CardType.TMALL;
				tmall.list = JSON.parseArray(cardData.getString("auctionList"), Auction.class);
				setLowest(info, tmall.list);
				info.list.add(tmall);
				break;
			case KakaProtocal.CardType.ELSEB2C:
				CardAuctions else2b2c = new CardAuctions();
				else2b2c.type = KakaProtocal.CardType.ELSEB2C;
				else2b2c.list = JSON.parseArray(cardData.getString("auctionList"), Auction.class);
				setLowest(info, else2b2c.list);
				info.list.add(else2b2c);
				break;
			case KakaProtocal.CardType.EXTEND:
				CardExtend extendC = new CardExtend();
				extendC.title = cardData.getString("title");
				extendC.content = cardData.getString("content");
				extendC.link = cardData.getString("link");
				info.list.add(extendC);
				break;
			}
		}
		return info;
	}
	
	/**
	 * Fills an OrderInfo from optional sellerInfo and orderInfo sections; an absent key leaves its
	 * fields null or the list empty.
	 */
	public static OrderInfo parseTaoOrderSearch(JSONObject obj){
		KakaLog.logDebug("enter parse");
		OrderInfo orderInfo = new OrderInfo();
		JSONObject sellerInfo = null;
		if(obj.containsKey("sellerInfo")) {
			sellerInfo = obj.getJSONObject("sellerInfo");
			String shopName = sellerInfo.getString("sellerNick");
			orderInfo.shopName = shopName;
		}
		if(obj.containsKey("orderInfo")) {
			JSONObject orderObj = obj.getJSONObject("orderInfo");
			// Order id, status and cells are read only when orderCell is present.
			if(orderObj.containsKey("orderCell")) {
				JSONArray array = null;
				if(orderObj.containsKey("bizOrderId")) {
					orderInfo.orderId = orderObj.getString("bizOrderId");
				}
				if(orderObj.containsKey("orderStatusCode")) {
					orderInfo.orderStatus = orderObj.getString("orderStatusCode");
				}
				array = orderObj.getJSONArray("orderCell");
				int arraySize = array.size();
				for(int i = 0; i < arraySize; i++) {
					OrderCell cell = new OrderCell();
					JSONObject child = array.getJSONObject(i);
					// Each cell keeps its own orderId; sPrice maps to price and itemProperty to
					// describe.
					cell.itemId = child.getString("itemId");
					cell.orderId = child.getString("orderId");
					cell.pic = child.getString("pic");
					cell.price = child.getString("sPrice");
					cell.title = child.getString("title");
					cell.describe = child.getString("itemProperty");
					orderInfo.addOrderCell(cell);
				}
			}
		}
		return orderInfo;
	}
}
