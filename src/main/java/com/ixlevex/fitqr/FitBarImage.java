/*
 * Holds one frame for decoding: raw bytes, dimensions, pixel format, an optional format name, a
 * crop rectangle and the image source. The four data constructors differ only in whether a crop
 * and a format string are given. Without a crop, the whole frame from 0,0 to width,height is used,
 * and each of the four marks the source as live. The copy constructor takes everything except the
 * data, and reset() drops the data and crop.
 */
package com.ixlevex.fitqr;

import android.graphics.Rect;

public class FitBarImage{

	final int _width;
	final int _height;
	Rect _crop;//need to be checked with actual w/h
	byte[] _data;
	final int _format;
	final String _formatString;
	final FitBarImageSources _source;//imageSources


	public int width(){
		return _width;
	}

	public int height(){
		return _height;
	}

	public byte[] data(){
		return _data;
	}

	public int format(){
		return _format;
	}

	public String formatString(){
		return _formatString;
	}

	public Rect cropRect(){
		return _crop;
	}

	public FitBarImageSources source(){
		return _source;
	}

	public FitBarImage(final byte[] datas, final int width, final int height,final int format) {
		_width=width;
		_height=height;
		_data=datas;
		_format = format;
		_crop = new Rect(0,0,width,height);
		_formatString = null;
		_source = FitBarImageSources.IMAGE_SOURCE_LIVE;
    }

	public FitBarImage(final byte[] datas, final int width, final int height,final int format, final String formatString) {
		_width=width;
		_height=height;
		_data=datas;
		_format = format;
		_crop = new Rect(0,0,width,height);
		_formatString = formatString;
		_source = FitBarImageSources.IMAGE_SOURCE_LIVE;
    }

	public FitBarImage(final byte[] datas, final int width, final int height,Rect crop,final int format) {
		_width=width;
		_height=height;
		_data=datas;
		_format = format;
		_crop = crop;
		_formatString = null;
		_source = FitBarImageSources.IMAGE_SOURCE_LIVE;
    }

	public FitBarImage(final byte[] datas, final int width, final int height, Rect crop,final int format,final String formatString) {
		_width=width;
		_height=height;
		_data=datas;
		_format = format;
		_crop = crop;
		_formatString = formatString;
		_source = FitBarImageSources.IMAGE_SOURCE_LIVE;
    }

	/**
	 * Shares the crop reference and copies dimensions, format and source but not the bytes, so the
	 * copy's data() returns null.
	 */
	public FitBarImage(FitBarImage img) {
		_width=img._width;
		_height=img._height;
		_crop = img._crop;
		_format = img._format;
		_formatString = img._formatString;
		_source = img._source;
    }

	/**
	 * After this, data() and cropRect() return null while width, height, format and source stay as
	 * they were.
	 */
	public void reset() {
		_data = null;
		_crop = null;
	}

}
