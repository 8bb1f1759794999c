package com.ixlevex.fitqr;

/**
 * FitBarImageProcessor is a Image data process class
 * Image 图像处理（用户可以扩展一个类来处理解码前的图像）
 */
public interface FitBarImageProcessor {
	/**
	 * Whether the returned image replaces the input or a new one is made is left to the
	 * implementation.
	 */
	FitBarImage process(FitBarImage image);
}
