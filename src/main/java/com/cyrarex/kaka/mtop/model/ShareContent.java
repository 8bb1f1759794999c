package com.cyrarex.kaka.mtop.model;

/**
 * One entry of a share: the order item's snapshot fields plus the share's own content, type
 * ("3" an order of items, else one product), text, pictures, audio and video (local paths until
 * uploaded, then URLs).
 */
public class ShareContent extends OrderItem {

	/**
	 * Fixed so that serialized entries stay readable when fields are added. It is separate from
	 * OrderItem's own value.
	 */
	private static final long serialVersionUID = 2784914378542196351L;

	private String content;
	private String type;
	private String text;
	private String pic1;
	private String pic2;
	private String pic3;
	private String pic4;
	private String audio;
	private String video;
	/**
	 * Held as given and not copied. getItems returns this same array, so a change made through
	 * either side is seen by both.
	 */
	private OrderItem[] items;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getPic1() {
		return pic1;
	}

	public void setPic1(String pic1) {
		this.pic1 = pic1;
	}

	public String getPic2() {
		return pic2;
	}

	public void setPic2(String pic2) {
		this.pic2 = pic2;
	}

	public String getPic3() {
		return pic3;
	}

	public void setPic3(String pic3) {
		this.pic3 = pic3;
	}

	public String getPic4() {
		return pic4;
	}

	public void setPic4(String pic4) {
		this.pic4 = pic4;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	public OrderItem[] getItems() {
		return items;
	}

	public void setItems(OrderItem[] items) {
		this.items = items;
	}

	/**
	 * A copy whose fields can be set without touching this entry; the items stay shared.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone reaches OrderItem's clone or Object's. Object's throws
		// CloneNotSupportedException unless the class chain is Cloneable, and that exception
		// reaches the caller.
		return super.clone();
	}
}
