/*
 * Turns raw sensor events into values that other code reads from public fields. Gravity and linear
 * acceleration come from a low-pass filter over the accelerometer, angular velocity from the
 * gyroscope, and the screen normal from a rotation matrix built from the raw accelerometer and
 * magnetic readings. The constructor records which sensors exist in a bit flag, launchSensor
 * zeroes the arrays and registers this listener with the sensor manager, and releaseSensor
 * unregisters it. The accelerometer and magnetic paths skip their first 45 and 10 events
 * respectively before producing derived values.
 */
package com.cyrarex.kaka.catchme;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.taobao.util.TaoLog;

/**
 * Collects accelerometer, gyroscope and magnetic field readings.
 * The accelerometer output is split into low-pass filtered gravity and linear
 * acceleration; the magnetic field is combined with it into a rotation matrix
 * from which the screen normal vector is taken.
 */
public final class CMSensorProvider implements SensorEventListener {
    
    SensorManager  	mMgr;
    /**
     * Latest gyroscope values. The field is replaced by a new array on every event, so read it
     * each time rather than keeping the array.
     */
    public float[] 	angv;
    /**
     * Low-pass filtered gravity estimate, updated in place.
     */
    public float[] 	gravity;
    /**
     * Raw acceleration minus the gravity estimate, updated in place.
     */
    public float[] 	linear;
    /**
     * Replaced by a new array on each magnetic event after warm-up.
     */
    public float[] 	magn;
    /**
     * Replaced by a new array on every accelerometer event, including the warm-up events.
     */
    public float[]	rawAcc;
    
    /**
     * 屏幕法向量，取自旋转矩阵的第三列
     */
    public float[]  scrNVec;
    
    /**
     * Weight of the previous gravity estimate; each new sample contributes 1 - 0.8 = 0.2.
     */
    final float mAlpha = 0.8f;
    final short mGravityStableCounterLimit = 45;
    final short mMagnStableCounterLimit = 10;
    /**
     * Only the constructor zeroes these counters, and launchSensor leaves them alone, so the
     * warm-up happens once per instance.
     */
    short mGravityStableCounter;
    short mMagnStableCounter;
    
    /**
     * 默认为0
     */
    byte   mSensorBitFlag;
    
    /**
     * Bits of mSensorBitFlag. The constructor adds each value at most once, so the sum equals a
     * bitwise OR; for example, accelerometer plus magnetometer gives 1 + 4 = 5.
     */
    public static final byte CM_ACCE_AVAILABLE = 1;
    public static final byte CM_GYRO_AVAILABLE = 2;
    public static final byte CM_MAGN_AVAILABLE = 4;
    
    /**
     * 4x4 row-major rotation matrix filled by SensorManager.getRotationMatrix. mI is only ever
     * zeroed, because null is passed for the inclination matrix.
     */
    float[] mR;
    float[] mI;
    
    public byte getSensorBitFlag() {
        return mSensorBitFlag;
    }
    
    /**
     * With a null context no manager is obtained and the arrays stay null; launchSensor then
     * returns false and releaseSensor does nothing.
     */
    public CMSensorProvider(Context context) {
        if (context != null) {
             mMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
             
             mSensorBitFlag = 0;
             
             angv = new float[] {0.0f, 0.0f, 0.0f};
             gravity = new float[] {0.0f, 0.0f, 0.0f};
             linear = new float[] {0.0f, 0.0f, 0.0f};
             magn = new float[] {0.0f, 0.0f, 0.0f};
             rawAcc = new float[] {0.0f, 0.0f, 0.0f};
             scrNVec = new float[] {0.0f, 0.0f, 0.0f};
             
             mR = new float[16];
             mI = new float[16];
             
             for (short i = 0 ; i < 16; i += 1) {
                 mR[i] = 0.0f;
                 mI[i] = 0.0f;
             }
             
             if (mMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                 mSensorBitFlag += 1;
                 mGravityStableCounter = 0;
                 
                 TaoLog.Logd("cm_gl", "accelerometer is ok for this device");
             }
             
             if (mMgr.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
                 mSensorBitFlag += 2;
                 
                 TaoLog.Logd("cm_gl", "gyroscope is ok for this device");
             }
             
             if (mMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
                 mSensorBitFlag += 4;
                 mMagnStableCounter = 0;
                 
                 TaoLog.Logd("cm_gl", "magnetic is ok for this device");
                 
             }
             
        } else {
            mMgr = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    
    /**
     * 注销传感器监听
     * @return 释放结果
     */
    public boolean releaseSensor() {
        if (mMgr == null) {
            return true;
        }
        mMgr.unregisterListener(this);
        return true;
    }
    
    /**
     * 重置数据并注册传感器监听
     * @return 装载结果
     */
    public boolean launchSensor() {
        if (mMgr == null) {
            return false;
        }
        
        // Clears previous readings so a relaunch starts from zero, which also restarts the gravity
        // filter from 0.
        for (short i = 0; i < 3; i += 1) {
            angv[i] = 0.0f;
            gravity[i] = 0.0f;
            linear[i] = 0.0f;
            magn[i] = 0.0f;
            rawAcc[i] = 0.0f;
            scrNVec[i] = 0.0f;
        }
        for (short i = 0; i < 16; i += 1) {
            mR[i] = 0.0f;
            mI[i] = 0.0f;
        }
        
        // Registration follows the flag bits set in the constructor, using SENSOR_DELAY_GAME.
        if ((mSensorBitFlag & CM_ACCE_AVAILABLE) == CM_ACCE_AVAILABLE) {
            mMgr.registerListener(this, mMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_GAME);
        }
       
        if ((mSensorBitFlag & CM_GYRO_AVAILABLE) == CM_GYRO_AVAILABLE) {
            mMgr.registerListener(this, mMgr.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                SensorManager.SENSOR_DELAY_GAME); 
            
            return true;
        }
        
        if ((mSensorBitFlag & CM_MAGN_AVAILABLE) == CM_MAGN_AVAILABLE) {
            mMgr.registerListener(this, mMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_GAME);
        }        
         
        return true;
    }    
    
    
    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
          case Sensor.TYPE_ACCELEROMETER: 
        	  
              // Cloned because the framework may reuse the event object; rawAcc feeds both the
              // filter and the rotation matrix.
              rawAcc = event.values.clone();
              
      		  if (mGravityStableCounter < mGravityStableCounterLimit) {
      			
     			  ++mGravityStableCounter;
    		  } else {
    			
    			  // Exponential low-pass: g = 0.8 * g + 0.2 * raw. Starting from 0 with a steady
    			  // 9.8 on z, the first filtered sample gives gravity 1.96 and linear 7.84. After
    			  // n samples gravity reaches 9.8 * (1 - 0.8^n), about 89% at n = 10.
    			  gravity[0] = mAlpha * gravity[0] + (1 - mAlpha) * rawAcc[0];
                  gravity[1] = mAlpha * gravity[1] + (1 - mAlpha) * rawAcc[1];
                  gravity[2] = mAlpha * gravity[2] + (1 - mAlpha) * rawAcc[2];
                  
                  linear[0] = rawAcc[0] - gravity[0];
                  linear[1] = rawAcc[1] - gravity[1];
                  linear[2] = rawAcc[2] - gravity[2];
    		  }
              break;
              
          case Sensor.TYPE_GYROSCOPE:
        	  angv = event.values.clone();
              break;
              
          case Sensor.TYPE_MAGNETIC_FIELD:
        	  
        	  // The first 10 magnetic events are skipped; after that each magnetic event rebuilds
        	  // the rotation matrix.
        	  if (mMagnStableCounter < mMagnStableCounterLimit) {
        		  mMagnStableCounter += 1;
        	  } else {
        		  magn = event.values.clone();
            	  
            	  // Uses the latest raw accelerometer vector rather than the filtered gravity, and
            	  // runs only on magnetic events, so scrNVec changes at the magnetic event rate.
            	  SensorManager.getRotationMatrix(mR, null, rawAcc, magn);

                  // Indices 2, 6 and 10 form the third column of the 4x4 matrix: the device z
                  // axis, normal to the screen, expressed in world coordinates (east, north, up).
                  scrNVec[0] = mR[2];
                  scrNVec[1] = mR[6];
                  scrNVec[2] = mR[10];

        	  }
            break;
            
          default:
            break;
        }      
    }
}
