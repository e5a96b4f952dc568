package com.raldelio.geobookar.photo;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Shows the preview of the camera it is given, keeps the flash mode across cameras and takes
 * pictures: auto-focus first, then a JPEG, both told to the listener.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	/** What the preview tells its owner about focusing and taken pictures. */
	public interface OnCameraStatusListener {
		/** A picture was taken (the camera has stopped its preview); data is the JPEG. */
		void onCameraStopped(byte[] data);

		void onAutoFocus(boolean success);
	}

	private Camera mCamera;
	private int mCameraId = -1;
	private boolean mSurfaceCreated = false;
	private String mFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
	private OnCameraStatusListener mListener;

	public CameraPreview(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setOnCameraStatusListener(OnCameraStatusListener listener) {
		mListener = listener;
	}

	/** Attaches a camera and starts its preview; (null, -1) stops and detaches the current one. */
	public void setCamera(Camera camera, int cameraId) {
		if (mCamera != null && camera != mCamera) {
			mCamera.stopPreview();
		}
		mCamera = camera;
		mCameraId = cameraId;
		if (mCamera != null) {
			applyFlashMode();
			mCamera.setDisplayOrientation(getDisplayOrientation());
			if (mSurfaceCreated) {
				startPreview();
			}
		}
	}

	public String getFlashMode() {
		return mFlashMode;
	}

	public void setFlashMode(String flashMode) {
		mFlashMode = flashMode;
		if (mCamera != null) {
			applyFlashMode();
		}
	}

	/** Focuses, and when focused takes a JPEG that goes to onCameraStopped. */
	public void takePicture() {
		if (mCamera == null) {
			return;
		}
		mCamera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				if (mListener != null) {
					mListener.onAutoFocus(success);
				}
				if (success) {
					camera.takePicture(null, null, new Camera.PictureCallback() {
						@Override
						public void onPictureTaken(byte[] data, Camera camera) {
							if (mListener != null) {
								mListener.onCameraStopped(data);
							}
						}
					});
				}
			}
		});
	}

	/** The flash mode is only set on cameras that support it (front cameras mostly have none). */
	private void applyFlashMode() {
		Camera.Parameters parameters = mCamera.getParameters();
		List<String> modes = parameters.getSupportedFlashModes();
		if (modes != null && modes.contains(mFlashMode)) {
			parameters.setFlashMode(mFlashMode);
			mCamera.setParameters(parameters);
		}
	}

	/**
	 * The screen stays in its natural (portrait) rotation, so the preview turns by the sensor's
	 * orientation; the front camera's preview is mirrored, so its turn goes the other way.
	 */
	private int getDisplayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (360 - info.orientation % 360) % 360;
		}
		return info.orientation % 360;
	}

	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(getHolder());
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceCreated = true;
		if (mCamera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceCreated = false;
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}
}
