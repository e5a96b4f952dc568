/*
 * Camera screen that shows a live preview under a chosen scene overlay and turns each shutter
 * press into a rotated JPEG, which it hands to PhotoMergeActivity. onCreate finds the first back
 * camera, wires the buttons and builds the scene group radio buttons. onResume opens the default
 * camera and gives it to CameraPreview after a 300 ms delay; onPause and switchCamera release it
 * again, so mCamera is non-null only between those calls. CameraPreview reports back through
 * onCameraStopped and onAutoFocus, and SceneLinearLayout reports through onSceneChange, which
 * redraws the overlay and the scene name. A PhotoURL returned by the merge screen is copied onto
 * this activity's own intent.
 */
package com.raldelio.geobookar.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrario.baselib.utility.Utility;
import com.raldelio.geobookar.R;
import com.raldelio.geobookar.utility.MyUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CameraSceneActivity extends ActionBarActivity implements
		CameraPreview.OnCameraStatusListener, SceneLinearLayout.OnSceneChangeListener {
	private static final String TAG = "longyuntao";

	private CameraPreview mCameraPreview;
	private Camera mCamera;
	private ImageView mImageViewFlashMode;
	private SceneLinearLayout sceneLayout;
	private HorizontalScrollView hsv;
	private ImageView imageViewScenePreview;

	/**
	 * numberOfCameras counts every camera; cameraCurrentlyLocked is the id now open, and comparing
	 * it with defaultCameraId tells the back camera from the rest.
	 */
	int numberOfCameras;
	int cameraCurrentlyLocked;
	int defaultCameraId;

	private SoundPool soundPool; // 播放操作音的SoundPool
	private int captureSoundId;

	/**
	 * Request code for the merge screen; onActivityResult handles only results that carry this
	 * code together with RESULT_OK.
	 */
	public static final int REQUEST_CODE_MERGE_PHOTO_CAPTURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_scene);

		this.imageViewScenePreview = (ImageView) this
				.findViewById(R.id.dragonmap_scenePreview);
		// The swipe listener reads sceneLayout and hsv only when a touch arrives, which is after
		// onCreate has assigned them further down.
		initScenePreviewTouchEvent();

		mCameraPreview = (CameraPreview) findViewById(R.id.dragonmap_photoPreview);
		mCameraPreview.setOnCameraStatusListener(this);

		// Find the total number of cameras available
		numberOfCameras = Camera.getNumberOfCameras();

		// Find the ID of the back-facing ("default") camera
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// The first back-facing camera, the one Camera.open() opens; with none, defaultCameraId stays 0.
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				defaultCameraId = i;
				break;
			}
		}

		this.hsv = (HorizontalScrollView) this
				.findViewById(R.id.dragonmap_hsv_scenes);
		this.sceneLayout = (SceneLinearLayout) this
				.findViewById(R.id.dragonmap_panel_scenes);
		this.sceneLayout.setSceneChangeListener(this);
		// Needs sceneLayout to be found first, because it selects the first group and that group's
		// item at index 1.
		this.initSceneGroups();

		// The covers are sized from the preview's height, so the first scene waits for the layout.
		this.imageViewScenePreview.post(new Runnable() {
			@Override
			public void run() {
				previewScene(sceneLayout.getSelSceneName());
			}
		});

		// Plays one stream at a time on the system stream; load returns an id at once while the
		// sound decodes in the background.
		this.soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
		this.captureSoundId = this.soundPool.load(this,
				R.raw.dragonmap_sound_capture, 1);

		ImageView imageViewBack = (ImageView) this
				.findViewById(R.id.dragonmap_btn_back);
		imageViewBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mImageViewFlashMode = (ImageView) this
				.findViewById(R.id.dragonmap_btn_flashMode);
		// Cycles auto → off → on → auto, and any other mode also returns to auto; image levels 0,
		// 1 and 2 follow the same order so the icon matches the mode.
		mImageViewFlashMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCameraPreview.getFlashMode().equals(
						Camera.Parameters.FLASH_MODE_AUTO)) {
					mCameraPreview.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					mImageViewFlashMode.setImageLevel(1);
				} else if (mCameraPreview.getFlashMode().equals(
						Camera.Parameters.FLASH_MODE_OFF)) {
					mCameraPreview.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					mImageViewFlashMode.setImageLevel(2);
				} else {
					mCameraPreview.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
					mImageViewFlashMode.setImageLevel(0);
				}
			}

		});

		ImageView imageViewCameraSwitch = (ImageView) this
				.findViewById(R.id.dragonmap_btn_CamereSwitch);
		imageViewCameraSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchCamera();
			}
		});

		ImageView btnCapture = (ImageView) this
				.findViewById(R.id.dragonmap_btn_capture);
		btnCapture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The captured bytes arrive later through onCameraStopped.
				mCameraPreview.takePicture();
			}
		});

		ImageView btnPhotoView = (ImageView) this
				.findViewById(R.id.dragonmap_btn_photo_view);
		btnPhotoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyUtility.gotoViewPhotosActivity(CameraSceneActivity.this);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK
				&& requestCode == REQUEST_CODE_MERGE_PHOTO_CAPTURE) {
			String photoURL = data.getStringExtra("PhotoURL");
			// The URL is stored on this activity's own intent, so later calls to getIntent() can
			// read it.
			getIntent().putExtra("PhotoURL", photoURL);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Camera.open() opens the first back-facing camera and returns null when there is none, in
		// which case no preview is set.
		mCamera = Camera.open();
		if (mCamera != null) {
			// set Camera parameter to CameraPreview
			cameraCurrentlyLocked = defaultCameraId;
			// The back camera has a flash, even if an earlier switch to the front camera hid the button.
			mImageViewFlashMode.setVisibility(View.VISIBLE);
			// The camera is handed over 300 ms later; the runnable reads mCamera and
			// cameraCurrentlyLocked when it runs, not when it is posted.
			mCameraPreview.postDelayed(new Runnable() {
				@Override
				public void run() {
					mCameraPreview.setCamera(mCamera,
							cameraCurrentlyLocked);
				}
			}, 300);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Because the Camera object is a shared resource, it's very
		// important to release it when the activity is paused.
		if (mCamera != null) {
			// Detaching the camera from the preview comes before release, so the preview never
			// holds a released camera.
			mCameraPreview.setCamera(null, -1);
			mCamera.release();
			mCamera = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// soundPool is created once in onCreate, so it is freed here rather than in onPause.
		this.soundPool.release();
	}

	@Override
	public void onSceneChange(String sceneName) {
		this.previewScene(sceneName);
	}

	/**
	 * Receives the JPEG bytes, plays the shutter sound, rotates the image upright, saves it in the
	 * cache folder and opens the merge screen with its path.
	 */
	@Override
	public void onCameraStopped(byte[] data) {
		// 发出“咔嚓”快门声
		this.soundPool
				.play(this.captureSoundId, 0.5f, 0.5f, 0, 0, 1);

		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);

		Matrix matrix = new Matrix();
		matrix.reset();
		// The back camera gets a 90° turn; any other camera replaces that with 270° and then flips
		// left to right. Either way a 640x480 frame comes out 480x640.
		matrix.setRotate(90);
		if (cameraCurrentlyLocked!=defaultCameraId) {
			matrix.setRotate(270);
			matrix.postScale(-1, 1);
		}
		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
				matrix, true);

		// The folder is the app's external files directory, then the path_photo_base string, then
		// /cache.
		String pathCache = this.getExternalFilesDir(null)
				+ this.getResources().getString(R.string.path_photo_base)
				+ "/cache";
		long dateTaken = System.currentTimeMillis();
		// kk is the hour from 1 to 24, and names resolve only to the second, so a second capture
		// in the same second overwrites the same file.
		String fileName = DateFormat.format("yyyy-MM-dd kk.mm.ss", dateTaken)
				.toString() + ".jpg";
		OutputStream osm = null;
		try {
			File dir = new File(pathCache);
			if (!dir.exists()) {
				// The result of mkdirs is not checked; if the folder cannot be made, the
				// FileOutputStream below throws into the catch.
				dir.mkdirs();
			}
			File file = new File(pathCache, fileName);
			osm = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, osm);
			// The stream is closed before the merge screen starts, so the file is complete when
			// that screen reads it.
			osm.close();

			Intent intent = new Intent(this, PhotoMergeActivity.class);
			intent.putExtra("PhotoPath", pathCache + File.separator + fileName);
			// The merge screen gets the saved file's full path and the name of the scene selected
			// now.
			intent.putExtra("SceneName", this.sceneLayout.getSelSceneName());
			startActivityForResult(intent,
					REQUEST_CODE_MERGE_PHOTO_CAPTURE);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.msg_save_fail, Toast.LENGTH_SHORT).show();
			if (osm != null) {
				try {
					osm.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onAutoFocus(boolean success) {
		if (!success) {
			Toast.makeText(this, "对焦失败，请重试！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 初始化场景分组，默认选择第一个分组
	 */
	private void initSceneGroups() {
		// Names and ids are parallel arrays: button i shows groupNames[i] and carries groupIds[i]
		// as its tag, which is read back when the selection changes.
		RadioGroup rgGroup = (RadioGroup) this.findViewById(R.id.rg_groups);
		String[] groupNames = this.getResources().getStringArray(
				R.array.scene_group_names);
		String[] groupIds = this.getResources().getStringArray(
				R.array.scene_group_ids);

		for (int i = 0; i < groupNames.length; i++) {
			RadioButton rb = new RadioButton(this);
			rb.setText(groupNames[i]);
			rb.setTextColor(Color.WHITE);
			rb.setTag(groupIds[i]);
			// 默认选择第一个分组
			if (i == 0) {
				rb.setChecked(true);
			} else {
				rb.setChecked(false);
			}

			// The first and last buttons get their own backgrounds; with a single group, that
			// button gets the "first" background.
			if (i == 0) {
				rb.setBackgroundResource(R.drawable.dragonmap_selector_bg_scene_groupitem_first);
			} else if (i == groupNames.length - 1) {
				rb.setBackgroundResource(R.drawable.dragonmap_selector_bg_scene_groupitem_last);
			} else {
				rb.setBackgroundResource(R.drawable.dragonmap_selector_bg_scene_groupitem);
			}

			rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources()
					.getDimension(R.dimen.photo_scene_segment_textsize));
			rb.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			rb.setGravity(Gravity.CENTER);
			// A transparent button drawable hides the radio circle, so each button looks like a
			// segment.
			rb.setButtonDrawable(new ColorDrawable(
					Color.TRANSPARENT));
			rb.setSingleLine(true);

			rgGroup.addView(rb);
		}
		// This runs before the change listener is attached, so selecting the first group here
		// fires no callback.
		rgGroup.check(rgGroup.getChildAt(0).getId());

		// Starts on the first group with its item at index 1, and shows the name from
		// sceneGroup1Names[1] to match.
		this.sceneLayout.setSceneGroup(groupIds[0]);
		this.sceneLayout.setSceneItem(groupIds[0], 1);
		this.displaySceneName(0, 1);

		rgGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Finds the newly checked button by id and passes its tag, the group id, to the
				// scene strip.
				RadioButton rb = (RadioButton) findViewById(checkedId);
				sceneLayout.setSceneGroup(rb.getTag().toString());
			}
		});
	}

	/**
	 * Loads assets phototemplate/<sceneName>.png as the overlay, then sizes the top and bottom
	 * cover bars to fill the space the image leaves.
	 */
	private void previewScene(String sceneName) {
		Bitmap bmp = Utility.getBitmapFromAsset(this, "phototemplate/"
				+ sceneName + ".png");
		this.imageViewScenePreview.setImageBitmap(bmp);

		int deltaY = 0;
		if (bmp != null) {
			int containerHeight = this.imageViewScenePreview.getHeight();
			// Each bar gets half of the unused height: a 1000-pixel view showing a 760-pixel image
			// gives (1000 - 760) / 2 = 120. With no bitmap, both bars shrink to 0.
			deltaY = (int) ((containerHeight - Utility
					.getImageViewBitmapDisplayHeight(this.imageViewScenePreview)) / 2f);
		}

		View viewTop = this.findViewById(R.id.dragonmap_coverTop);
		View viewBottom = this.findViewById(R.id.dragonmap_coverBottom);
		viewTop.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, deltaY, Gravity.TOP));
		viewBottom.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, deltaY, Gravity.BOTTOM));

		// The checked button's position chooses the name array; if no button is checked, index 0
		// is used.
		int curGroupItemIndex = 0;
		int curSceneItemIndex = this.sceneLayout.getSelSceneIndex();
		RadioGroup rgGroup = (RadioGroup) this.findViewById(R.id.rg_groups);
		for (int i = 0; i < rgGroup.getChildCount(); i++) {
			RadioButton rb = (RadioButton) rgGroup.getChildAt(i);
			if (rb.isChecked()) {
				curGroupItemIndex = i;
			}

		}
		this.displaySceneName(curGroupItemIndex, curSceneItemIndex);
	}

	/**
	 * Group 0 reads sceneGroup1Names and every other index reads sceneGroup2Names; itemIndex must
	 * fall inside the chosen array.
	 */
	private void displaySceneName(int groupIndex, int itemIndex) {
		String[] names;
		if (groupIndex == 0) {
			names = this.getResources().getStringArray(R.array.sceneGroup1Names);
		} else {
			names = this.getResources().getStringArray(R.array.sceneGroup2Names);
		}

		TextView textView = (TextView) this.findViewById(R.id.textViewSceneName);
		textView.setText(names[itemIndex]);
	}

	private void initScenePreviewGestureDetector() {
		ScaleGestureDetector detector = new ScaleGestureDetector(this,
				new ScaleGestureDetector.OnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float cs = detector.getScaleFactor();
						return true;
					}

					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						return false;
					}

					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {
					}
				});
	}

	/**
	 * A horizontal move of more than 50 pixels between down and up counts as a swipe: right to
	 * left shows the next scene, left to right the previous one, and the strip scrolls to the new
	 * item's left edge.
	 */
	private void initScenePreviewTouchEvent() {
		this.initScenePreviewGestureDetector();
		this.imageViewScenePreview.setOnTouchListener(new View.OnTouchListener() {
			float startX = 0;
			float endX = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Masking strips the pointer index bits; only ACTION_DOWN and ACTION_UP change
				// anything.
				int action = event.getAction() & MotionEventCompat.ACTION_MASK;
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					startX = event.getX();
					break;
				case MotionEvent.ACTION_UP:
					endX = event.getX();
					// For example, down at 300 and up at 220 gives 80 > 50 with endX < startX, so
					// the next scene is shown; a 40-pixel move does nothing.
					if (Math.abs(endX - startX) > 50f) {
						if (endX < startX) {
							ImageView imageView = sceneLayout
									.moveToNextScene();
							if (imageView != null)
								hsv.scrollTo(imageView.getLeft(), 0);
						}
						if (endX > startX) {
							ImageView imageView = sceneLayout.moveToPreScene();
							if (imageView != null)
								hsv.scrollTo(imageView.getLeft(), 0);
						}

					}
					break;
				}
				// Returning true consumes every event, so the view keeps getting the gesture
				// through to ACTION_UP.
				return true;
			}
		});
	}

	/**
	 * 切换摄像机
	 */
	private void switchCamera() {
		// With one camera only a toast appears; otherwise ids advance in a cycle, so with two
		// cameras the id goes 0 → 1 → 0.
		if (this.numberOfCameras == 1) {
			Toast.makeText(getApplication(),
					getResources().getString(R.string.msg_no_front_camera),
					Toast.LENGTH_SHORT).show();
		} else {
			if (mCamera != null) {
				// Stops the preview and detaches the camera before release, in the same order as
				// onPause.
				mCamera.stopPreview();
				mCameraPreview.setCamera(null, -1);
				mCamera.release();
				mCamera = null;
			}
			cameraCurrentlyLocked = (cameraCurrentlyLocked + 1) % numberOfCameras;

			// Non-default cameras hide the flash button and reset the mode to auto at icon level
			// 0, so a return to the back camera starts from auto.
			if (cameraCurrentlyLocked != defaultCameraId) {
				mImageViewFlashMode.setVisibility(View.GONE);
				mCameraPreview.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				mImageViewFlashMode.setImageLevel(0);
			} else {
				mImageViewFlashMode.setVisibility(View.VISIBLE);
			}

			// The new camera goes to the preview at once, without the delay used in onResume.
			mCamera = Camera.open(cameraCurrentlyLocked);
			if (mCamera != null) {
				mCameraPreview.setCamera(mCamera, cameraCurrentlyLocked);
			}
		}
	}

}
