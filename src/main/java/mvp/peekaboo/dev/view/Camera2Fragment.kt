/*
 * Shows a live front-camera preview in a TextureView and lets the user switch screens or toggle a
 * match-search display. On resume a background HandlerThread starts. Once the texture is ready,
 * setupCamera picks a camera id and preview size, and openCamera asks CameraManager to open that
 * camera. The device callback then builds a capture session that streams a repeating preview
 * request onto the texture. mCameraDevice, captureSession, backgroundHandler, mCameraId,
 * mPreviewSize and the setup flag carry state between these steps, and onStop closes the session,
 * then the device, then the thread.
 */
package mvp.peekaboo.dev.view

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.StreamConfigurationMap
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import java.util.Arrays
import java.util.concurrent.Semaphore

import mvp.peekaboo.dev.R
import mvp.peekaboo.dev.Utils.Utils

/**
 * onAttach rejects any host that does not implement OnFragmentSelectedListener, and the navigation
 * buttons only pass a fragment index to that host.
 */
class Camera2Fragment : Fragment(), View.OnClickListener {

    // == Class Constants ==
    companion object {
        private const val TAG: String = "Camera2 Fragment"
        /**
         * Sent with the camera permission request and matched again in onRequestPermissionsResult.
         */
        private const val CAMERA_REQUEST_CODE = 1888

        /**
         * These indexes are handed to the host listener, which decides what screen each one
         * selects.
         */
        private const val MAIN_FRAGMENT_INDEX = 0
        private const val MESSAGING_FRAGMENT_INDEX = 2
    }

    // == Widgets ==
    lateinit var openCameraButton: FloatingActionButton
    lateinit var closeCameraButton: FloatingActionButton
    private lateinit var mTextureView: TextureView
    lateinit var buttonMain: Button
    lateinit var buttonMessaging: Button
    lateinit var buttonVideoCall: Button
    lateinit var cancelButton: FloatingActionButton
    lateinit var regulator: ImageView
    lateinit var progressBar: ProgressBar
    lateinit var researchText: TextView

    // == Global Camera variables ==
    lateinit var manager : CameraManager
    /**
     * Stays null until initCameraManager sets it to the front lens, and while it is null
     * setupCamera matches no camera.
     */
    var mCameraFacing: Int? = null
    private lateinit var mCameraId: String
    /**
     * Read by createPreviewSession to size the texture buffer, so reading it before any camera
     * matched throws, because the property is lateinit.
     */
    lateinit var mPreviewSize: Size
    private var captureSession : CameraCaptureSession? = null
    private lateinit var previewRequestBuilder: CaptureRequest.Builder
    private lateinit var previewRequest : CaptureRequest
    private var mCameraDevice: CameraDevice? = null
    private var flashSupported = false
    private val mCameraOpenCloseLock = Semaphore(1)
    /**
     * Set true when setupCamera matches a camera and false only when setupCamera throws. A setup
     * that finds no match keeps the old value. closeCamera leaves it true, so the open button can
     * reopen the last chosen id.
     */
    var isCameraSetupStepPassedSuccessfully = false

    // == TextureView Surface Texture Listener ==
    private val mSurfaceTextureListener = object : TextureView.SurfaceTextureListener{
        // Runs only when onResume found the texture unavailable, and does the same setup-then-open
        // pair that onResume does otherwise.
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            setupCamera()
            openCamera()
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}
        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
        // Returning false tells TextureView not to release the SurfaceTexture after this call.
        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean { return false }
    }

    // == Camera stance detector and handler ==
    private val mCameraStateCallback = object : CameraDevice.StateCallback() {
        // Runs on backgroundHandler's thread. The device must be stored first, because
        // createPreviewSession and its onConfigured read mCameraDevice.
        override fun onOpened(cameraDevice: CameraDevice) {
            mCameraDevice = cameraDevice
            createPreviewSession()
            Log.i(TAG, "Camera opened and released")
        }

        // Clearing the field makes a pending session's onConfigured return early and lets
        // closeCamera skip the device.
        override fun onDisconnected(cameraDevice: CameraDevice) {
            cameraDevice.close()
            mCameraDevice = null
            Log.e(TAG, "Camera disconnected")
        }

        // Every error code is handled like a disconnect, so the device is closed and cleared.
        override fun onError(cameraDevice: CameraDevice, error: Int) {
            onDisconnected(cameraDevice)
            Log.e(TAG, "Camera device errored")
        }
    }

    // == Camera background thread ==
    private var backgroundHandler: Handler? = null
    private var backgroundThread: HandlerThread? = null
    /**
     * Must run before openCamera. A null handler would move the camera callbacks onto the calling
     * thread's looper. A resume after a pause without a stop keeps the thread already running.
     */
    private fun openBackgroundThread(){
        if (backgroundThread != null) return
        backgroundThread = HandlerThread("CameraBackgroundThread")
        backgroundThread?.start()
        // Binding the handler to the new looper makes camera callbacks passed this handler run on
        // that thread.
        backgroundHandler = Handler(backgroundThread?.looper)
    }
    @SuppressLint("MissingPermission")
    private fun openCamera() {
        try {
            if (isCameraSetupStepPassedSuccessfully && ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // Opening is asynchronous, and the result arrives in mCameraStateCallback. Without
                // the permission, or before a setupCamera found a camera, nothing happens. It uses
                // the id chosen by the last successful setupCamera.
                manager.openCamera(mCameraId, mCameraStateCallback, backgroundHandler)
            }
        }catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }
    /**
     * quitSafely lets messages already due finish, and join waits for the thread to end. The
     * fields are cleared only after join returns, so the next openBackgroundThread builds a fresh
     * thread.
     */
    private fun closeBackgroundThread(){
        backgroundThread?.quitSafely()
        try {
            backgroundThread?.join()
            backgroundThread = null
            backgroundHandler = null
        }catch (e: InterruptedException){
            Log.e(TAG, " Failed to stop background thread : ${e.message}")
            e.printStackTrace() }
    }

    // == Camera setup method ==
    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    private fun setupCamera(){
        try {
            manager.cameraIdList.forEach {
                val cameraCharacteristics: CameraCharacteristics = manager.getCameraCharacteristics(it)
                // Both sides are nullable Ints, so this is an equals check. The loop does not stop
                // on a match, so when several cameras match, the last one in cameraIdList sets the
                // id and size.
                if (cameraCharacteristics[CameraCharacteristics.LENS_FACING] == mCameraFacing) {
                    // A missing map throws here, and the final Exception catch turns that into a
                    // failed setup.
                    val streamConfigurationMap: StreamConfigurationMap = cameraCharacteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]!!
                    // Takes whichever size getOutputSizes lists first. An empty array throws and
                    // counts as a setup failure.
                    mPreviewSize = streamConfigurationMap.getOutputSizes(SurfaceTexture::class.java)[0]
                    // The value is a nullable Boolean, so a missing entry counts as no flash.
                    flashSupported = when(cameraCharacteristics[CameraCharacteristics.FLASH_INFO_AVAILABLE]){
                        true -> true
                        else -> false
                    }
                    mCameraId = it
                    isCameraSetupStepPassedSuccessfully = true
                }
            }
        }catch (e: CameraAccessException) {
            isCameraSetupStepPassedSuccessfully = false
            Log.e(TAG, "Error on opening camera with camera manager ;")
            Log.e(TAG, e.message); e.printStackTrace()
        }catch (e: InterruptedException){
            isCameraSetupStepPassedSuccessfully = false
            throw RuntimeException("Interrupted while trying to lock camera opening.", e)
        }catch (e: Exception){
            isCameraSetupStepPassedSuccessfully = false
            Log.e(TAG, "Eror when seting up camera on setupCamera() method")
            Log.e(TAG, "Cause of bug : ${e.message}")
            e.printStackTrace()
        }

    }

    // CAMERA PREVIEW
    private fun createPreviewSession(){
        try {
            // The buffer is set to the chosen preview size before it is wrapped in a Surface, so
            // frames arrive at that size.
            val surfaceTexture: SurfaceTexture = mTextureView.surfaceTexture
            surfaceTexture.setDefaultBufferSize(mPreviewSize.width, mPreviewSize.height)
            val surface = Surface(surfaceTexture)

            // The request targets the same surface the session is created with, since a request
            // may only target outputs of its session.
            previewRequestBuilder = mCameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            previewRequestBuilder.addTarget(surface)
            // A null handler runs the session callbacks on the calling thread's looper, which here
            // is the background thread, because this method is called from onOpened.
            mCameraDevice?.createCaptureSession(Arrays.asList(surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                    // The device may have been closed while the session was configuring. Returning
                    // early leaves captureSession null.
                    if (mCameraDevice == null)
                        return
                    captureSession = cameraCaptureSession
                    try {
                        // Continuous-picture autofocus and, when flash exists, auto-flash exposure
                        // are set before build, so every repeated frame uses them.
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                        setAutoFlash(previewRequestBuilder)
                        try {
                            previewRequest = previewRequestBuilder.build()
                            // The request repeats until the session closes. The null listener
                            // means no per-frame capture results are delivered.
                            captureSession?.setRepeatingRequest(previewRequest, null, backgroundHandler)
                        }catch (e: IllegalStateException){
                            // setRepeatingRequest throws this when the session or device has
                            // already gone. While the screen is still resumed, the camera is
                            // opened again to rebuild the preview.
                            if (isResumed) openCamera()
                        }
                    } catch (e: CameraAccessException) {
                        Log.e(TAG, "Error on createPreviewSession method");Log.e(TAG, e.message); e.printStackTrace()
                    }
                }
                // A configuration failure only shows a toast. Nothing is retried, and
                // captureSession stays null.
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    Utils.presentToast(requireContext(), "Failed")
                }
            },null)
        }catch (e: CameraAccessException){
            Log.e(TAG, e.toString())
        } catch (e:IllegalStateException){
            Log.e(TAG, "Exception caused by camera state")
            Log.e(TAG, "Exception message ==> ${e.message}")
            e.printStackTrace()
        } catch (e: Exception){
            Log.e(TAG, "Exception on createPreviewSession()")
            Log.e(TAG, "Exception message ==> ${e.message}")
            e.printStackTrace()
        }
    }

    // == Auto flash Method ==
    private fun setAutoFlash(requestBuilder: CaptureRequest.Builder) {
        // Without flash, the builder keeps the preview template's default exposure mode.
        if (flashSupported) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
        }
    }

    // == Set UP Widgets ==
    private fun setUpWidgetsEvents(){
        // All six buttons share this fragment's onClick, which tells them apart by view id.
        buttonMain.setOnClickListener(this)
        buttonMessaging.setOnClickListener(this)
        buttonVideoCall.setOnClickListener(this)
        cancelButton.setOnClickListener(this)
        openCameraButton.setOnClickListener(this)
        closeCameraButton.setOnClickListener(this)
    }

    // == On Click events Method ==
    override fun onClick(v: View?) {
        // A null view gives a null id that matches no branch, so the click is ignored.
        val buttonClickedID:Int? = v?.id
        when(buttonClickedID){
            buttonMain.id -> goToMainActivity()
            buttonVideoCall.id -> searchMatches()
            buttonMessaging.id -> goToMessaging()
            cancelButton.id -> cancelMatchSearch()
            // Only openCamera runs here, not setupCamera, so this reuses the last chosen mCameraId
            // and does nothing until a setup has succeeded.
            openCameraButton.id -> openCamera()
            closeCameraButton.id -> closeCamera()
        }
    }
    /**
     * The session is closed before the device, and each field is nulled so later calls and
     * onConfigured see the closed state. The background thread and the setup flag are untouched.
     */
    private fun closeCamera(){
        try {
            if (captureSession != null){
                captureSession?.close()
                captureSession = null
            }
            if (mCameraDevice != null){
                mCameraDevice?.close()
                mCameraDevice = null
            }
        }catch (e: InterruptedException){
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        }
    }
    private fun goToMainActivity(){
        mFragmentSelectionListenner?.onFragmentIndexSelected(MAIN_FRAGMENT_INDEX)
    }
    private fun goToMessaging(){
        mFragmentSelectionListenner?.onFragmentIndexSelected(MESSAGING_FRAGMENT_INDEX)
    }
    /**
     * Both search actions only switch widget state through enableResearchWidgets.
     */
    private fun searchMatches(){
        enableResearchWidgets(true)
    }
    private fun cancelMatchSearch(){
        enableResearchWidgets(false)
    }
    /**
     * true shows the regulator, progress bar, text and cancel button, hides the main and messaging
     * buttons and disables video call. false reverses each of these changes.
     */
    private fun enableResearchWidgets(enable: Boolean){
        if (enable){
            regulator.visibility = View.VISIBLE
            progressBar.visibility = View.VISIBLE
            researchText.visibility = View.VISIBLE
            buttonMain.visibility = View.GONE
            buttonMessaging.visibility = View.GONE
            buttonVideoCall.isEnabled = false
            cancelButton.show()
        }else{
            regulator.visibility = View.GONE
            progressBar.visibility = View.GONE
            researchText.visibility = View.GONE
            buttonMessaging.visibility = View.VISIBLE
            buttonMain.visibility = View.VISIBLE
            buttonVideoCall.isEnabled = true
            cancelButton.hide()
        }
    }

    // Camera manager initialization
    private fun initCameraManager(){
        // Selects the front lens as the one setupCamera looks for.
        manager = requireContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        mCameraFacing = CameraCharacteristics.LENS_FACING_FRONT
    }

    // Interface su fragments Indexation
    interface OnFragmentSelectedListener{ fun onFragmentIndexSelected(fragmentIndex: Int) }
    var mFragmentSelectionListenner: OnFragmentSelectedListener? = null
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Throwing at attach means the navigation calls only ever see a host that implements the
        // interface.
        mFragmentSelectionListenner = if(context is OnFragmentSelectedListener) context else null
        if (mFragmentSelectionListenner == null)
            throw ClassCastException("$context must implement OnFragmentSelectedListener")
    }

    /* Class Override */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?{
        val view: View = inflater.inflate(R.layout.fragment_camera2, container, false)
        mTextureView = view.findViewById(R.id.texture_view)
        buttonMain = view.findViewById(R.id.main_activity_btn)
        buttonMessaging = view.findViewById(R.id.messaging_activity_btn)
        buttonVideoCall = view.findViewById(R.id.video_match_button)
        cancelButton = view.findViewById(R.id.cancel_fab)
        closeCameraButton = view.findViewById(R.id.close_camera_fab)
        openCameraButton = view.findViewById(R.id.open_camera_fab)
        regulator = view.findViewById(R.id.regulator_image_view)
        progressBar = view.findViewById(R.id.searching_progressBar)
        researchText = view.findViewById(R.id.looking_for_next_date_text_view)

        setUpWidgetsEvents()

        // Runs whether or not permission is held. requestPermissions only shows the dialog, and
        // the answer arrives in onRequestPermissionsResult.
        initCameraManager()

        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
        }
        return view
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode){
            CAMERA_REQUEST_CODE -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant only re-runs initCameraManager. Opening is left to onResume, the
                    // texture listener or the open button. A denial or a cancelled request
                    // finishes the host activity.
                    initCameraManager(); return
                } else closeApp()
            }
        }
    }
    override fun onResume() {
        super.onResume()
        // Each resume starts with the search widgets hidden.
        enableResearchWidgets(false)
        try {
            // The thread starts before openCamera, so the handler passed to CameraManager is
            // already set.
            openBackgroundThread()
            if (mTextureView.isAvailable){
                setupCamera()
                openCamera()
            }else
                mTextureView.surfaceTextureListener = mSurfaceTextureListener
        }catch (e: Exception){
            // A failure closes any session and device and shows a toast, but the background thread
            // keeps running until onStop.
            closeCamera()
            Utils.presentToast(requireContext(), "Failed to start camera thread")
            Log.e(TAG, "Exception message ==> ${e.message}")
            e.printStackTrace()
        }
    }
    override fun onStop() {
        super.onStop()
        // The camera is closed before the thread quits, because its callbacks are delivered on
        // that thread's looper.
        closeCamera()
        closeBackgroundThread()
    }

    private fun closeApp() {
        // activity is null once the fragment is detached, and then nothing happens.
        activity?.finish()
    }
}
