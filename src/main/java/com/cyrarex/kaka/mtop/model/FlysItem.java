/*
 * Describes one activity shown on a UFO card: name, description, target path and partial path,
 * image and pic paths, organizer Weibo, location and radius, start and end times, and total count.
 * Every field is a private String behind a plain getter and setter pair, with no validation,
 * conversion or defaults, so each field starts null.
 */
package com.cyrarex.kaka.mtop.model;

public class FlysItem {

	/**
	 * UFO Card 的活动名称
	 */
	private String butterflyName;
	/**
	 * UFO Card 的活动描述
	 */
	private String butterflyDesc;
	/**
	 * UFO Card 的所指向的活动的UFO Path
	 */
	private String butterflyUrl;
	/**
	 * UFO Card 指向活动的图片地址
	 */
	private String imageUrl;
	/**
	 * UFO Card 指向活动的主办方微博地址
	 */
	private String userWeibo;
	/**
	 * UFO Card显示活动所在位置经度
	 */
	private String lng;
	/**
	 * UFO Card 显示活动所在位置纬度
	 */
	private String lat;
	/**
	 * UFO Card显示的活动的有效半径
	 */
	private String radius;
	/**
	 * UFO Card显示活动开始时间
	 */
	private String startTime;
	/**
	 * UFO Card显示活动结束时间
	 */
	private String endTime;
	/**
	 * UFO Card显示活动的总数量
	 */
	private String butterflyTotal;
	/**
	 * UFO Path局部
	 */
	private String butterFlyPath;
	/**
	 * Flys card 后面所挂的图片spm
	 */
	private String picPath;
	/**
	 * Getters return the stored string as is, or null until its setter runs.
	 */
	public String getButterflyName() {
		return butterflyName;
	}
	/**
	 * Setters store the argument unchanged, including null or empty strings.
	 */
	public void setButterflyName(String butterflyName) {
		this.butterflyName = butterflyName;
	}
	public String getButterflyDesc() {
		return butterflyDesc;
	}
	public void setButterflyDesc(String butterflyDesc) {
		this.butterflyDesc = butterflyDesc;
	}
	public String getButterflyUrl() {
		return butterflyUrl;
	}
	public void setButterflyUrl(String butterflyUrl) {
		this.butterflyUrl = butterflyUrl;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public String getUserWeibo() {
		return userWeibo;
	}
	public void setUserWeibo(String userWeibo) {
		this.userWeibo = userWeibo;
	}
	/**
	 * Longitude stays a raw string; callers must parse it themselves to compute with it.
	 */
	public String getLng() {
		return lng;
	}
	public void setLng(String lng) {
		this.lng = lng;
	}
	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	/**
	 * The radius is also a string, with no unit or range check here.
	 */
	public String getRadius() {
		return radius;
	}
	public void setRadius(String radius) {
		this.radius = radius;
	}
	/**
	 * Start and end times are stored as given; neither their format nor their order is checked.
	 */
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	/**
	 * The total count is a string too, so numeric use needs parsing.
	 */
	public String getButterflyTotal() {
		return butterflyTotal;
	}
	public void setButterflyTotal(String butterflyTotal) {
		this.butterflyTotal = butterflyTotal;
	}
	/**
	 * Spelled with a capital F in ButterFly, unlike the other butterfly accessors.
	 */
	public String getButterFlyPath() {
		return butterFlyPath;
	}
	public void setButterFlyPath(String butterFlyPath) {
		this.butterFlyPath = butterFlyPath;
	}
	public String getPicPath() {
		return picPath;
	}
	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}
	
	
	
	
}
