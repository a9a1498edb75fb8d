package com.altaria.flashoncall;

import android.hardware.Camera;
import android.util.Log;

//---控制閃光燈---
public class FlashRingCamera {
	/**
	 * Which flash holds the LED: 0 none, 1 call, 2 SMS, 3 notification, 4 the settings screen's
	 * test flash.
	 */
	public static int RingMode = 0;
	private static Camera camera;
	public static synchronized void turnLEDOn(int mode){
		try{
			if(camera == null){
				camera = Camera.open();
			}
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(parameters);
			camera.startPreview();
		}catch(Exception e){
			Log.i("FlashRingCamera", "開啟閃光燈失敗");
		}
	}
	public static synchronized void turnLEDOff(int mode){
		try{
			if(camera != null){
				Camera.Parameters parameters = camera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(parameters);
			}
		}catch(Exception e){
			Log.i("FlashRingCamera", "關閉閃光燈失敗");
		}
	}
	/**
	 * Only the flash that holds the LED, or any caller while none does, releases it.
	 */
	public static synchronized void ReleaseCamera(int mode){
		if(RingMode == mode || RingMode == 0){
			turnLEDOff(mode);
			try{
				if(camera != null){
					camera.stopPreview();
					camera.release();
				}
			}catch(Exception e){
				Log.i("FlashRingCamera", "釋放相機失敗");
			}
			camera = null;
			RingMode = 0;
		}
	}
}
