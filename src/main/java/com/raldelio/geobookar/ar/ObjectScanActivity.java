package com.raldelio.geobookar.ar;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.raldelio.geobookar.R;
import com.raldelio.geobookar.model.ObjectInfo;
import com.raldelio.geobookar.utility.MyUtility;
import com.vuforia.Renderer;
import com.vuforia.State;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Scans book pages through the AR engine: when a page target comes into view, the knowledge object
 * whose ID is the target's name is opened.
 */
public class ObjectScanActivity extends AppCompatActivity implements SampleAppRendererControl {

    private GLSurfaceView mGlView;
    /** Names of the targets in view at the last frame; only the GL thread uses it. */
    private Set<String> mTargetsInView = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_object_scan);

        mGlView = (GLSurfaceView) findViewById(R.id.glSurfaceView);
        mGlView.setEGLContextClientVersion(2);
        mGlView.setRenderer(new ScanRenderer());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGlView.onResume();
    }

    @Override
    protected void onPause() {
        mGlView.onPause();
        super.onPause();
    }

    /** Called on the GL thread with each frame's tracking state. */
    @Override
    public void renderFrame(State state, float[] projectionMatrix) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        Set<String> inView = new HashSet<>();
        for (int i = 0; i < state.getNumTrackableResults(); i++) {
            final String name = state.getTrackableResult(i).getTrackable().getName();
            if (inView.add(name) && !mTargetsInView.contains(name)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openObject(name);
                    }
                });
            }
        }
        mTargetsInView = inView;
    }

    /** Opens the knowledge object with the given ID, from any section; other names do nothing. */
    private void openObject(String objectId) {
        List<ObjectInfo> objects = MyUtility.getKnowledgeObjects(this, null);
        if (objects == null) {
            return;
        }
        for (ObjectInfo object : objects) {
            if (objectId.equals(object.ID)) {
                MyUtility.gotoDetailPage(this, object);
                return;
            }
        }
    }

    private class ScanRenderer implements GLSurfaceView.Renderer {
        /** Nothing is drawn in 3D over the targets, so the projection stays the identity. */
        private final float[] mProjectionMatrix = new float[16];

        ScanRenderer() {
            Matrix.setIdentityM(mProjectionMatrix, 0);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            State state = Renderer.getInstance().begin();
            renderFrame(state, mProjectionMatrix);
            Renderer.getInstance().end();
        }
    }
}
