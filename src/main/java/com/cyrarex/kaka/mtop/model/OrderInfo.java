package com.cyrarex.kaka.mtop.model;

import com.cyrarex.kaka.express.ExpressResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Order Information class
 */
public class OrderInfo {
	/**
	 * order id
	 */
	public String orderId;
	/**
	 * Order status
	 */
	public String orderStatus;
	/**
	 * list of Order Cell
	 */
	public List<OrderCell> orderList = new ArrayList<OrderCell>();
	/**
	 * Stays null until setExpressResult is called; parseTaoOrderSearch never sets it.
	 */
	public ExpressResult result;
	/**
	 * The name of the seller
	 */
	public String shopName;
	
	/**
	 * Set order express result
	 */
	public void setExpressResult(ExpressResult res){
		this.result = res;
	}
	
	/**
	 * Add new order cell
	 */
	public void addOrderCell(OrderCell cell){
		// Cells keep the order of the "orderCell" array.
		orderList.add(cell);
	}
}
