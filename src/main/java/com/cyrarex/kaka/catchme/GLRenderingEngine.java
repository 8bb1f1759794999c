/*
 * Exposes the native rendering engine as static methods backed by the GLEngine library, which the
 * class loads once on first use; if loading fails, the error is caught and logged instead of being
 * rethrown, so class initialization still completes.
 */
package com.cyrarex.kaka.catchme;

import android.taobao.util.TaoLog;

/**
 * The Rendering Engine used by the catch me 3D view.
 * */
public final class GLRenderingEngine
{
	static{
		// Runs once, when the class initializes, before any native method here can be called.
		try {
			System.loadLibrary("GLEngine");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			TaoLog.Logd("cm_", "failed to load static lib glengine");
		}
	}
	
	/*
	 * interfaces implemented in JNI
	 * */
	
	public static native int initialize(int widthScreen, 
										int heightScreen, 
										String resourcePath, 
										int numberOfCatchables, 
										int[] animationIds, 
										String[] modelNames, 
										float galactocentric, 
										float rotationalVelocity, 
										float translationalVelocity, 
										float tiltAngle);  
	
	public static native int releaseEngine();
	
	public static native int updateAnimation(	float deltaTime, 
												float accelerometerPlusMinusZ, 
												float accelerometerX, 
												double animationDuration);
	
	public static native int render();
	
	public static native int getCatchableId();
}
