/*
 * Lets the user choose one of the device's cameras while watching a live square preview, then
 * stores the choice and opens the Voyager screen. onCreate counts the cameras and goes straight to
 * Voyager when there is at most one; otherwise it builds the preview. On the first focus gain,
 * once sizes are known, onWindowFocusChanged adds one button per camera to a back-facing row or a
 * front-facing row. The open camera, surfaceReady and previewStarted are shared by the lifecycle
 * and the surface callback: the preview starts when the camera is open and the surface is ready,
 * whichever happens second. onStart opens the camera and onStop releases it.
 */
package ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;

import java.util.ArrayList;
import java.util.List;

import app.ads3.ButtonLayouts;
import app.ads3.DrawableIds;
import app.ads3.ResourceIds;
import app.ads3.StringIds;

import app.camera.CameraCapabilityPrefs;
import app.camera.CameraTextureView;
import app.camera.PreviewSurfaceCallback;

import app.util.AppUtils;

/**
 * Displays the controls for selecting a particular camera
 */
public class CameraSelectActivity extends AppCompatActivity implements PreviewSurfaceCallback {
    //required components
    private DRApp app;
    private SharedPreferences prefs;

    //preview stuff
    private int buttonSize;

    //ids of cameras
    private int selectedCameraId;
    /**
     * The button that is currently highlighted; the click handler restores its plain background
     * before highlighting the button that was clicked.
     */
    private View selectedView;

    //camera resource
    private Camera camera;
    private CameraTextureView previewView;
    /**
     * Set once the preview texture exists; until then, initCamera opens the camera but leaves
     * starting the preview to onSurfaceReady.
     */
    private boolean surfaceReady = false;
    /**
     * Stops the preview from being started twice; initCamera clears it before each camera is
     * opened.
     */
    private boolean previewStarted = false;
    /**
     * Makes sure the camera buttons are added only once, on the first focus gain.
     */
    private boolean layoutDone = false;

    //layouts
    private LinearLayout frontCameraLayout;
    private LinearLayout backCameraLayout;

    //buttons to display
    private android.widget.Button switchButton;

    //cameras
    private List<Integer> frontCameraIds;
    private List<Integer> backCameraIds;
    /**
     * Filled in by countCameras. Any camera that does not face the back is counted as
     * front-facing.
     */
    private int frontCameraCount = 0;
    private int backCameraCount = 0;

    //default selection
    private int savedCameraId = 0;

    /**
     * Computes the size of the square preview: half of the screen width in portrait,
     * half of the screen height in landscape
     */
    private void computeButtonSize(){
        // The preview is a square of buttonSize pixels, and the camera button boxes are sized from
        // the same value.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int requestedHeight;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            // Adding 0.5 before the int cast rounds to the nearest pixel: a portrait screen 1080
            // pixels wide gives 540.5, which becomes 540.
            requestedHeight = (int)((metrics.widthPixels * 50.0 / 100.0) + 0.5);
        } else {
            requestedHeight = (int)((metrics.heightPixels * 50.0) / 100.0 + 0.5);
        }
        buttonSize= requestedHeight;
    }

    /**
     * Stops preview and releases underlying resource
     */
    private void releaseCamera() {
        if (camera != null) {
            try{
                AppUtils.logDebug("camsel reset preview");
                // The preview callback is removed before stopping, so no frames are delivered
                // while the camera is torn down.
                camera.setPreviewCallback(null);
                AppUtils.logDebug("camsel stop preview");
                camera.stopPreview();
            }catch(RuntimeException e){
                AppUtils.logDebug("camsel stopPreview failed: " + e.getMessage());
                e.printStackTrace();
            } finally {
                try {
                    AppUtils.logDebug("camsel release");
                    camera.release();
                }catch(RuntimeException e){
                    AppUtils.logDebug("camsel release failed: " + e.getMessage());
                    e.printStackTrace();
                }
            }
            // Nulling the field lets initCamera and onSurfaceReady see that no camera is open.
            camera = null;
        }
    }

    private void countCameras(){
        // Runs once, from onCreate; the two counters start at zero and only this loop adds to
        // them.
        int cameras = Camera.getNumberOfCameras();
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        for(int i = 0; i < cameras; i++){
            android.hardware.Camera.getCameraInfo(i, info);
            if(info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK){
                backCameraCount++;
            } else {
                frontCameraCount++;
            }
        }
        AppUtils.logDebug("camsel front cameras: " + frontCameraCount + "; back cameras: " + backCameraCount);
    }

    /**
     * Initialize camera
     */
    private void initCamera() {
        AppUtils.logDebug("camsel initialize camera " + selectedCameraId);
        // Cleared so that startPreview will run for the camera about to be opened.
        previewStarted = false;
        // Releases any camera already open before the selected one is opened.
        releaseCamera();
        if(openCamera(selectedCameraId)) {
            // If the surface is not ready yet, onSurfaceReady starts the preview when it becomes
            // ready.
            if (surfaceReady) {
                AppUtils.logDebug("camsel startCameraPreview after open camera");
                startPreview();
            }
        }
    }

    /**
     * Opens camera
     */
    private boolean openCamera(int cameraId){
        AppUtils.logDebug("camsel openCamera " + cameraId);
        try {
            // Up to three attempts, with a 700 ms sleep on the calling thread between them. A
            // failing open therefore blocks for about 1.4 s in sleeps alone before false is
            // returned.
            camera = Camera.open(cameraId);
        } catch(RuntimeException e){
            AppUtils.logDebug("camsel waiting for camera open... ");
            try{ Thread.sleep(700);} catch(InterruptedException ie){}
            try{
                camera = Camera.open(cameraId);
            } catch(RuntimeException e2){
                AppUtils.logDebug("camsel still waiting... ");
                try{ Thread.sleep(700);} catch(InterruptedException ie){}
                try{
                    camera = Camera.open(cameraId);
                } catch(RuntimeException e3){
                    AppUtils.logDebug("camsel camera open failed: " + e3.getMessage());
                    e3.printStackTrace();
                    // The field is not assigned on failure, so after initCamera's release it stays
                    // null and no preview starts.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Saves the selection to the preferences
     * @param back Use the back camera
     * @param cameraId id of the selected camera
     */
    private void saveSelection(boolean back, int cameraId){
        AppUtils.logDebug("camsel saveSelection: " + back + ", " + cameraId);
        // The choice is written to camera_back and camera_id. camera_id is the key onCreate reads
        // back to restore the selection.
        prefs.edit().putBoolean("camera_back", back).apply();
        prefs.edit().putInt("camera_id", cameraId).apply();
        app.cameraBack = back;
        // Mirrored into the app object, next to the preference values.
        app.cameraId = cameraId;
    }

    /**
     * Starts preview of camera on the texture of the preview view
     */
    private void startPreview() {
        // Both initCamera and onSurfaceReady can call this method, so this check keeps the preview
        // from being started twice.
        if(previewStarted){
            AppUtils.logDebug("camsel preview already started");
            return;
        }
        // The display orientation is set before the preview starts, using the selected camera's
        // id.
        CameraCapabilityPrefs.setDisplayOrientation(this, selectedCameraId, camera);

        // Set before the attempts, so even after a final failure the flag stays true until
        // initCamera clears it.
        previewStarted = true;
        try {
            AppUtils.logDebug("camsel starting preview");
            camera.setPreviewTexture(previewView.getSurfaceTexture());
            camera.startPreview();
        } catch (Exception e1) {
            AppUtils.logDebug("camsel waiting for preview...");
            try{Thread.sleep(500);}catch(InterruptedException ex){}
            try{
                camera.setPreviewTexture(previewView.getSurfaceTexture());
                camera.startPreview();
            } catch(Exception e2){
                AppUtils.logDebug("camsel still waiting...");
                try{Thread.sleep(700);}catch(InterruptedException ex){}
                try{
                    camera.setPreviewTexture(previewView.getSurfaceTexture());
                    camera.startPreview();
                }catch(Exception e3){
                    AppUtils.logDebug("camsel camera preview error: " + e3.getMessage());
                    e3.printStackTrace();
                    // After the third failure the camera is released and an error is shown.
                    // Choosing a camera button later opens it again through initCamera.
                    releaseCamera();
                    Toast.makeText(CameraSelectActivity.this,
                            ResourceIds.cameraPreviewError, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void layoutCameraButtons(){
        //calculate button box size
        int maxHeight = buttonSize - switchButton.getHeight();
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            maxHeight = buttonSize - (int)Math.floor(switchButton.getWidth() / 2.0);
        }
        // Each box gets a third of the space by default. For example, with buttonSize 540 and a
        // switch button 200 wide in portrait, maxHeight is 440 and buttonSpace is 146.
        int buttonSpace = (int)Math.floor(maxHeight / 3.0);
        int boxSize = buttonSpace;

        // If a row's boxes would not fit, they are shrunk to share the space: four back cameras
        // with 440 pixels give 4 × 146 = 584, which is more than 440, so each box becomes 110. If
        // both rows overflow, the front-facing size is kept, because it is assigned last.
        if(backCameraCount * buttonSpace > maxHeight ){
            boxSize = (int)Math.floor((double) maxHeight / backCameraCount);
        }
        if(frontCameraCount * buttonSpace > maxHeight ){
            boxSize = (int)Math.floor((double) maxHeight / frontCameraCount);
        }

        //add buttons for the cameras
        int cameras = Camera.getNumberOfCameras();
        final android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        // Camera ids are the indexes from 0 to the count minus one, so each button's id is its
        // loop index.
        for(int i = 0; i < cameras; i++) {
            View v = new View(this);
            final int cameraId = i;
            // The view for the stored selection is remembered so the first click can restore its
            // background.
            if(i == selectedCameraId){
                selectedView = v;
            }
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.logDebug("camsel clicked on camera " + cameraId);
                    //signal as unselected the prior button
                    // thus restoring its background
                    android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
                    // The facing of the previous selection decides which plain background it gets
                    // back.
                    android.hardware.Camera.getCameraInfo(selectedCameraId, info);
                    if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
                        selectedView.setBackgroundResource(DrawableIds.cameraBack);
                    } else {
                        selectedView.setBackgroundResource(DrawableIds.cameraFront);
                    }

                    //signal as selected button clicked
                    //thus changing its background accordingly
                    info = new android.hardware.Camera.CameraInfo();
                    // Clicking the button that is already selected restores and then re-highlights
                    // the same view, and the camera is still reopened.
                    android.hardware.Camera.getCameraInfo(cameraId, info);
                    if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
                        v.setBackgroundResource(DrawableIds.cameraBackSelected);
                    } else {
                        v.setBackgroundResource(DrawableIds.cameraFrontSelected);
                    }
                    selectedView = v;
                    selectedCameraId = cameraId;
                    // Reopens the preview on the camera that was just clicked.
                    initCamera();
                }
            });
            // The info object created outside the loop is reused for every camera.
            android.hardware.Camera.getCameraInfo(i, info);
            if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
                //highlight the button of the selected camera
                if(i == selectedCameraId){
                    v.setBackgroundResource(DrawableIds.cameraBackSelected);
                } else {
                    v.setBackgroundResource(DrawableIds.cameraBack);
                }
                // The box is square, boxSize pixels on each side.
                backCameraLayout.addView(v, boxSize, boxSize);
                backCameraIds.add(i);
            } else {
                //highlight the button of the selected camera
                if(i == selectedCameraId){
                    v.setBackgroundResource(DrawableIds.cameraFrontSelected);
                } else {
                    v.setBackgroundResource(DrawableIds.cameraFront);
                }
                frontCameraLayout.addView(v, boxSize, boxSize);
                frontCameraIds.add(i);
            }
        }
    }

    @Override
    public void onSurfaceReady(SurfaceTexture s) {
        // A null texture is ignored, so surfaceReady stays false and no preview starts.
        if(s == null){
            AppUtils.logDebug("camsel onSurfaceCreated null");
            return;
        }
        AppUtils.logDebug("camsel onSurfaceCreated " + s.toString());
        surfaceReady = true;
        // If the camera is not open yet, initCamera starts the preview once it opens.
        if(camera != null){
            AppUtils.logDebug("camsel startCameraPreview after onSurfaceCreated");
            startPreview();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.logDebug("camsel onCreate");

        //initialize required components
        app = (DRApp) getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //determine camera count
        countCameras();
        // With at most one camera there is nothing to choose, so id 0 is saved and the screen is
        // skipped. The camera is saved as front-facing only if the single camera faces front; with
        // zero cameras it is saved as back-facing.
        if(backCameraCount + frontCameraCount <= 1){
            if(frontCameraCount == 1){
                saveSelection(false, 0);
            } else {
                saveSelection(true, 0);
            }
            startActivity(new Intent(this, Voyager.class));
            finish();
            return;
        }

        //restore saved instance state data
        if(savedInstanceState != null){
            // This holds the id saved by onSaveInstanceState before the activity was recreated.
            savedCameraId = savedInstanceState.getInt("camera_id");
        }

        //restore selected camera index
        selectedCameraId = prefs.getInt("camera_id", savedCameraId);

        //load main layout
        setContentView(ButtonLayouts.cameraSelectLayout);

        //add preview to layout
        FrameLayout previewLayout = (FrameLayout) findViewById(StringIds.previewLayout);
        // buttonSize must be computed before the preview is added, because the preview uses it for
        // both sides.
        computeButtonSize();
        previewView = new CameraTextureView(this);
        previewView.setupSurfaceListener();
        previewLayout.addView(previewView, buttonSize, buttonSize);
        // This activity receives onSurfaceReady, which completes the preview hand-off.
        previewView.setSurfaceListener(this);

        //initializes camera button layouts
        backCameraLayout = (LinearLayout)findViewById(StringIds.backCameraLayout);
        frontCameraLayout = (LinearLayout)findViewById(StringIds.frontCameraLayout);
        // An empty row is hidden so it takes up no space.
        if(backCameraCount == 0) backCameraLayout.setVisibility(View.GONE);
        if(frontCameraCount == 0) frontCameraLayout.setVisibility(View.GONE);
        // These lists must exist before layoutCameraButtons runs, because it adds each camera id
        // to one of them.
        frontCameraIds = new ArrayList<Integer>();
        backCameraIds = new ArrayList<Integer>();

        //initialize buttons
        switchButton = findViewById(StringIds.switchButton);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CameraSelectActivity.this);
                builder.setMessage(ResourceIds.cameraSwitchMessage);
                builder.setCancelable(true);
                builder.setIcon(DrawableIds.dialogIcon);

                builder.setPositiveButton(
                        ResourceIds.confirmSwitch,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The camera is released before Voyager is started.
                                releaseCamera();
                                android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
                                // The saved back or front flag comes from the selected camera's
                                // facing, not from which row it sits in.
                                android.hardware.Camera.getCameraInfo(selectedCameraId, info);
                                if(info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK){
                                    saveSelection(true, selectedCameraId);
                                }else{
                                    saveSelection(false, selectedCameraId);
                                }
                                startActivity(new Intent(CameraSelectActivity.this, Voyager.class));
                                finish();
                            }
                        });
                // A null listener means cancel only closes the dialog and leaves the camera and
                // the selection unchanged.
                builder.setNegativeButton(
                        ResourceIds.cancelButton, null);

                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppUtils.logDebug("camsel onSaveInstanceState: " + selectedCameraId);
        // Restored in onCreate, but only as the fallback when the preferences lack camera_id.
        outState.putInt("camera_id", selectedCameraId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppUtils.logDebug("camsel onStart");
        // Opened on every start, which pairs with the release in onStop.
        initCamera();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.logDebug("camsel onStop");
        releaseCamera();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        AppUtils.logDebug("camsel onWindowFocusChanged: " + hasFocus);
        // The switch button's size is known only after layout, and the window gains focus after
        // its first layout. layoutDone keeps later focus gains from adding the buttons again.
        if(hasFocus && !layoutDone){
            layoutCameraButtons();
            layoutDone = true;
        }
    }
}
