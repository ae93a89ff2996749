/*
 * Runs a marker detector on a worker thread and draws the detected marker outline over the camera
 * preview. Frames enter through postFrame, which hands one frame at a time to run(). run copies
 * the frame into a direct buffer and calls the WmDetectNDK detector. It stores the centroid,
 * corners and pose into the processing slot of two-slot arrays, then swaps the painting and
 * processing indices so onDraw and GetResult read the newest finished result. Callers set the
 * handler, call setSize, then call Init to configure the library and start the thread; stop, start
 * and close change a shared status that postFrame and the loop both check.
 */
package jp.co.calvotor.flicklive.ar.magicfinder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.nio.ByteBuffer;

import jp.co.garrebex.mvwm.wmdetect.WmDetectNDK;
import jp.co.calvotor.flicklive.util.DebugLog;

/**
 * Shared between the UI thread (onDraw, postFrame and the control calls) and the worker started by
 * Init. paint_lock_ guards the slot indices and slot contents, status_lock_ guards status_ and
 * is_request_, and detect_sync_ is the monitor the worker waits on.
 */
public class WmViewThread extends View implements Runnable{
    /**
     * Per-pixel int buffer saved and restored with the view state; initVariables sizes it from
     * mWidth * mHeight as they stand when it runs.
     */
    private int[] last_image_;


    final boolean testmode = false;
    private final boolean logInfo = false;

    /**
     * Stroke sizes for a cross marker. The outer stroke is IN_WIDTH + 2 * EDGE = 7 wide against 3
     * for the inner one, so a black outline of EDGE = 2 pixels shows on each side of the white
     * cross; the lengths are 8 and 10.
     */
    private static class Cross {
        private static final int EDGE = 2;
        private static final int IN_WIDTH = 3;
        private static final int IN_LEN = EDGE * 4;
        private static final int OUT_WIDTH = IN_WIDTH + EDGE * 2;
        private static final int OUT_LEN = IN_LEN + EDGE;
    }
    /**
     * Message codes sent to the owner Handler. MESSAGE_ERROR carries an error type and code in
     * arg1 and arg2, MESSAGE_START_PREVIEW is sent once the worker is ready, and
     * MESSAGE_COMPLETE_DETECT follows each WMOK detection.
     */
    private static class PreviewActivity {
        public static final int MESSAGE_ERROR = 1;
        public static final int MESSAGE_START_PREVIEW = 2;
        public static final int MESSAGE_COMPLETE_DETECT = 3;
    }

    /**
     * PREPARE until run() has set up its slots, then WAITING (a frame is accepted) and RUNNING
     * (detection in progress). STOP keeps the thread parked in wait() and CLOSE ends it.
     */
    private enum STATUS {
        PREPARE, WAITING, RUNNING, STOP, CLOSE
    }
    /**
     * Monitor the worker waits on; postFrame, stop and close notify it to wake the loop.
     */
    private Object detect_sync_ = new Object();
    /**
     * Guards status_ and is_request_, which postFrame, the control methods, onDraw and the loop
     * all read.
     */
    private Object status_lock_ = new Object();
    /**
     * Guards mInitFlag, which setSize sets once the direct buffers exist.
     */
    private Object init_lock_ = new Object();

    private STATUS status_ = STATUS.PREPARE;
    /**
     * True from the moment postFrame accepts a frame until the worker picks it up, so a second
     * frame in that window is refused instead of replacing the first.
     */
    private boolean is_request_ = false;


    private int wm_id_;
    private int sum_;

    private Paint paint_cross_in_;
    private Paint paint_cross_out_;
    private Paint paint_corner_;
    private Paint paint_frame_black_;
    private Paint paint_fill_translucent_white_;

    private Object paint_lock_ = new Object();

    /**
     * Each two-element array here is a pair of slots: proc_id_ names the one the worker fills and
     * paint_id_ names the one onDraw, GetResult and saveState read. Once run has set them up, the
     * two indices differ.
     */
    private byte[][] image_buffer_ = new byte[2][];
    private long timecode_[] = new long[2];

    /**
     * Direct buffers sized in setSize for one NV21 frame; each frame's bytes are copied here
     * before the detector gets them.
     */
    ByteBuffer[] mByteBuffer = new ByteBuffer[2];

    private boolean[] is_rectangle_ = new boolean[2];
    private int mGX[] = new int[2];
    private int mGY[] = new int[2];
    private int mCnrX[][] = new int[2][4];
    private int mCnrY[][] = new int[2][4];


    private long first_frame_detected_time_ = 0L;

    private static final String KEY_SAVE_GX = "gx";
    private static final String KEY_SAVE_GY = "gy";
    private static final String KEY_SAVE_IS_RECTANGLE = "is_rectangle";
    private static final String KEY_SAVE_CNR_X = "cnr_x";
    private static final String KEY_SAVE_CNR_Y = "cnr_y";
    private static final String KEY_SAVE_IS_DETECTOR = "is_detector";
    private static final String KEY_SAVE_INFO = "info";
    private static final String KEY_SAVE_SUM = "sum";
    private static final String KEY_SAVE_DETECT_TIME = "detect_time";
    private static final String KEY_SAVE_LAST_IMAGE = "last_image";

    /**
     * Result codes from detect(). WMOK, WMNG and NG are handled by name, and any other value takes
     * the default branch of run's switch.
     */
    private static final int WMRESULT_NG = 0x10001;
    private static final int WMRESULT_WMOK = 0x10000;
    private static final int WMRESULT_WMNG = 0x10002;
    /**
     * Upper bound reported by getOperateTime.
     */
    private static final int MAX_OPERATE_TIME = 99999;


    private float imageToDrawRatio_x = 1;
    private float imageToDrawRatio_y = 1;
    private int offset_x = 0;
    private int offset_y = 0;

    private Thread wm_thread_;
    private boolean is_init_ = false;
    public int mWidth = 0;
    public int mHeight = 0;

    private boolean mInitFlag = false;


    /**
     * Slot index last filled by copyRectInfo.
     */
    private int last_rect_proc_id = 0;

    private AR mAR;
    /**
     * Camera geometry and the latest pose, each field read and written under sync. bInitFrameSize
     * stays false until SetFrameSize; until then the loop reads no pose and GetResult returns
     * none.
     */
    private class AR{
        public float CameraAngleH;
        public float CameraAngleV;
        public float FrameWidth;
        public float FrameHeight;
        public boolean bInitFrameSize;
        public float[] PositionV = new float[3];
        public float[] RotYXZ = new float[3];
        private Object sync = new Object();
    }
    /**
     * カメラの視野角を変える
     * @param h 水平視野角
     * @param v 垂直視野角
     * @return true:成功, false:失敗
     */
    public boolean SetCameraAngle(float h, float v) {
        // Without a detector object nothing is stored and false is returned. Otherwise the angles
        // are kept and passed on under the same lock the loop uses to read the pose.
        if (wm_detect_ndk_ != null) {
            synchronized (mAR.sync) {
                mAR.CameraAngleH = h;
                mAR.CameraAngleV = v;
                wm_detect_ndk_.setCameraAngle(h, v);
            }
            return true;
        }
        return false;
    }


    /**
     * Stores the frame size and passes it to the detector; setting bInitFrameSize here enables
     * pose readout in run and results in GetResult. Returns false when no detector object exists.
     */
    public boolean SetFrameSize(float w, float h){
        if (wm_detect_ndk_ != null) {
            synchronized (mAR.sync) {
                mAR.FrameWidth = w;
                mAR.FrameHeight = h;
                mAR.bInitFrameSize = true;
                wm_detect_ndk_.setFrameSize(w, h);
            }
            return true;
        }
        return false;
    }

    /**
     * 検出したマーカーの位置姿勢情報を取得
     * @param v    カメラからマーカーまでの相対位置
     * @param r   カメラからマーカーまでの相対姿勢
     * @param x    検出したマーカーの各頂点のX
     * @param y    検出したマーカーの各頂点のY
     * @return true: マーカーが検出中, false: マーカーが検出されていない
     */
    public boolean GetResult(float[] v, float[] r, int[] x, int[] y){
        // Reads only the painting slot, so the result belongs to the last finished frame, never to
        // one in progress. Corners are scaled by imageToDrawRatio but get no offset, unlike
        // drawFrame; for example x = 320 at ratio 1.5 gives 480. When no rectangle is held or the
        // frame size is unset, the arrays are left untouched and false is returned.
        boolean res = false;
        synchronized (paint_lock_) {
            synchronized (mAR.sync) {
                if (is_rectangle_[paint_id_] && mAR.bInitFrameSize) {
                    v[0] = mAR.PositionV[0];
                    v[1] = mAR.PositionV[1];
                    v[2] = mAR.PositionV[2];
                    r[0] = mAR.RotYXZ[0];
                    r[1] = mAR.RotYXZ[1];
                    r[2] = mAR.RotYXZ[2];

                    for (int i = 0; i < 4; i++) {
                        x[i] = (int) (mCnrX[paint_id_][i] * imageToDrawRatio_x);
                        y[i] = (int) (mCnrY[paint_id_][i] * imageToDrawRatio_y);
                    }
                    res = is_detector_;
                }
            }
        }
        return res;
    }

    public boolean IsInitialized(){
        return (wm_detect_ndk_ != null);
    }

    private boolean is_detector_;

    private Handler owner_handler_;
    private WmDetectNDK wm_detect_ndk_;
    private int detect_timeout_limit_ ;
    private long detect_time_;
    private long operate_time_;
    private long operate_start_time_;
    private int instruction_switch_interval_;
    private int paint_id_;
    private int proc_id_;

    /**
     * Size and layout changes are only logged; the geometry used for drawing comes from setSize.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh){
        DebugLog.i("","");
    }

    @Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        DebugLog.i("","");
	}

    Bitmap camera;
    /**
     * Must run before Init and before frames are posted: Init passes mWidth and mHeight to the
     * library, and postFrame refuses frames until mInitFlag is set at the end. Example: display
     * 1080x1920, draw area 1080x1440 and image 640x480 give ratios 1.6875 and 3.0 and offsets 0
     * and 240.
     */
    public void setSize(int DisplayWidth, int DisplayHeight, int draw_w, int draw_h, int w, int h){
        mWidth = w;
        mHeight = h;
        imageToDrawRatio_x = (float)draw_w / mWidth;
        imageToDrawRatio_y = (float)draw_h / mHeight;
        offset_x = (DisplayWidth - draw_w) / 2;
        offset_y = (DisplayHeight - draw_h) / 2;
        // NV21 uses 12 bits per pixel, so a 640x480 frame needs 640 * 480 * 12 / 8 = 460800 bytes
        // per buffer.
        mByteBuffer[0] = ByteBuffer.allocateDirect(mWidth * mHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8);
        mByteBuffer[1] = ByteBuffer.allocateDirect(mWidth * mHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8);
        synchronized (init_lock_) {
            mInitFlag = true;
        }
    }

    /**
     * Limits d to 0..255 and truncates toward zero; for example 300.7 gives 255 and 12.9 gives 12.
     */
    int clamp(double d){
        if (d < 0){
            d = 0;
        }
        if (d > 0xff){
            d = 0xff;
        }
        return (int)d;
    }
    /**
     * Converts an ARGB bitmap to NV21 with integer BT.601 coefficients. For even width and height,
     * dst must hold w * h * 3 / 2 bytes: a full Y plane followed by interleaved V and U samples.
     */
    private void rgb2yuv(Bitmap src, byte[] dst){
        int w = src.getWidth();
        int h = src.getHeight();
        int[] argb = new int[w * h];
        src.getPixels(argb,0,w,0,0,w,h);

        final int frameSize = w * h;
        int yIndex = 0;
        int uvIndex = frameSize;
        int index = 0;
        for (int j = 0; j < h; j++) {
            for(int i = 0; i < w; i++) {
                int R = (argb[index] & 0x00ff0000) >> 16;
                int G = (argb[index] & 0x0000ff00) >> 8;
                int B = (argb[index] & 0x000000ff) >> 0;

                // Coefficients are scaled by 256, and +128 rounds before the shift; then the 16
                // and 128 offsets are added. Pure white (255, 255, 255) gives Y = 235 and U = V =
                // 128.
                int Y = (( 66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                int U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                int V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                if (Y < 0) {
                    dst[yIndex++] = 0;
                }
                else if(Y > 255){
                    dst[yIndex++] = (byte)255;
                }
                else{
                    dst[yIndex++] = (byte)Y;
                }
                // One V,U pair per 2x2 block: only even rows and even pixel positions write
                // chroma, with V before U as NV21 orders them.
                if (j % 2 == 0 && index % 2 == 0) {
                    if (V < 0) {
                        dst[uvIndex++] = 0;
                    } else if (V > 255) {
                        dst[uvIndex++] = (byte) 255;
                    } else {
                        dst[uvIndex++] = (byte) V;
                    }
                    if (U < 0) {
                        dst[uvIndex++] = 0;
                    } else if (U > 255) {
                        dst[uvIndex++] = (byte) 255;
                    } else {
                        dst[uvIndex++] = (byte) U;
                    }
                }

                index++;
            }
        }
    }
    public void convertLastImage(){
    }


    /**
     * Wall-clock time in milliseconds of the last WMOK detection, or 0 before any.
     */
    public long getDetectTime() {
        synchronized (paint_lock_) {
            return detect_time_;
        }
    }

    /**
     * Milliseconds from loop start to the last WMOK, capped so that for example 123456 reads as
     * 99999.
     */
    public long getOperateTime() {
        return operate_time_ < MAX_OPERATE_TIME + 1 ? operate_time_ : MAX_OPERATE_TIME;
    }

    public String getWmDetectMessage() {
        return "Wmdetect ERROR";
    }



    /**
     * Returns false without taking the frame in three cases: before setSize, when the worker is
     * not WAITING (busy, stopped, closed or not yet started), or when an earlier frame has not
     * been picked up. The caller's array is stored by reference in the processing slot, so its
     * contents matter until the worker has copied them.
     */
    public boolean postFrame(byte[] data, long timecode) {
        synchronized (init_lock_) {
            if (mInitFlag == false) return false;
        }
        synchronized (status_lock_) {
            if (status_ != STATUS.WAITING) {
                DebugLog.i("WmViewThread", "postFrame() status_ != STATUS.WAITING");
                return false;
            }
            if (is_request_) {
                DebugLog.i("WmViewThread", "postFrame() is_request_");
                return false;
            }
            is_request_ = true;
        }

        // proc_id_ is read under paint_lock_ because the worker swaps the slots under the same
        // lock.
        synchronized (paint_lock_) {
            image_buffer_[proc_id_] = data;
            timecode_[proc_id_] = timecode;
        }

        // Blocks until the worker is inside wait(), since the loop holds detect_sync_ at all other
        // times; the notify is therefore not issued before the worker waits.
        synchronized (detect_sync_) {
            detect_sync_.notify();
        }
        return true;
    }

    /**
     * Worker body, started by Init.
     */
    public void run() {

        initPaints();
        // The whole loop runs while holding detect_sync_. Only wait() releases it, which lets
        // postFrame, stop and close get in to notify. Frames are accepted only from here on, once
        // the slots are set up, so a frame posted earlier is refused rather than lost.
        synchronized (detect_sync_) {
            // Resets both slots, the detection flags and the times before the first frame, with
            // painting on slot 0 and processing on slot 1.
            initDetectInfo();
            synchronized (status_lock_) {
                status_ = STATUS.WAITING;
            }
            if (owner_handler_ != null) {
                owner_handler_.sendEmptyMessage(PreviewActivity.MESSAGE_START_PREVIEW);
            }
            // Start point for operate_time_.
            operate_start_time_ = System.currentTimeMillis();
            try {
                while (true) {
                    // Woken by postFrame, stop or close; the status check below tells them apart.
                    detect_sync_.wait();

                    synchronized (status_lock_) {
                        // STOP goes back to wait() without touching the buffers, dropping a frame
                        // posted before the stop. CLOSE leaves the loop and ends the thread.
                        if (status_ == STATUS.STOP) {
                            is_request_ = false;
                            continue;
                        } else if (status_ == STATUS.CLOSE) {
                            break;
                        }
                        // Marks the frame as taken, so postFrame refuses new frames until status_
                        // is back to WAITING.
                        status_ = STATUS.RUNNING;
                        is_request_ = false;
                    }

                    // 処理側のバッファへ画像データをコピーして検出する
                    is_rectangle_[proc_id_] = false;

                    // The frame is copied into the direct buffer; a null frame or one larger than
                    // the buffer's capacity throws here.
                    sum_ = 0;
                    try {
                        mByteBuffer[proc_id_].clear();
                        mByteBuffer[proc_id_].put(image_buffer_[proc_id_], 0, image_buffer_[proc_id_].length);
                    }catch (RuntimeException e){
                        DebugLog.e("BtyeBuffer", "Exception " + e.toString());
                        // Reported like a failing detect() below, and the thread ends.
                        owner_handler_.sendMessage(owner_handler_.obtainMessage(PreviewActivity.MESSAGE_ERROR, ErrorConst.TYPE_DETECT, ErrorConst.CODE_WMLIB_DETECTION));
                        return;
                    }
                    int result;
                    // The detector reads the pixels from the direct buffer, using the size given
                    // to setSize.
                    wm_detect_ndk_.setImageData(mByteBuffer[proc_id_], mWidth, mHeight);
                    try {
                        result = wm_detect_ndk_.detect(timecode_[proc_id_]);
                    }catch(Exception e){
                        Message msg = owner_handler_.obtainMessage(PreviewActivity.MESSAGE_ERROR, ErrorConst.TYPE_DETECT, ErrorConst.CODE_WMLIB_DETECTION);
                        owner_handler_.sendMessage(msg);
                        return;
                    }


                    // WMOK is full success: timing is updated, the owner is told and the corners
                    // are copied. WMNG copies corners, but is_detector_ keeps its previous value.
                    // NG clears both flags. Any other code reads only the centroid, so the slot's
                    // corners keep whatever that slot last held.
                    switch (result) {
                        case WMRESULT_WMOK:
                            // Elapsed milliseconds from the start of the loop to this detection.
                            operate_time_ = System.currentTimeMillis() - operate_start_time_;
                            detect_time_ = System.currentTimeMillis();
                            if (owner_handler_ != null) {
                                owner_handler_.sendEmptyMessage(PreviewActivity.MESSAGE_COMPLETE_DETECT);
                            }
                            is_detector_ = true;
                            copyRectInfo();
                            is_rectangle_[proc_id_] = true;
                            break;
                        case WMRESULT_WMNG:
                            copyRectInfo();
                            is_rectangle_[proc_id_] = true;
                            break;
                        case WMRESULT_NG:
                            is_rectangle_[proc_id_] = false;
                            is_detector_ = false;
                            break;
                        default:
                            mGX[proc_id_] = wm_detect_ndk_.getGX();
                            mGY[proc_id_] = wm_detect_ndk_.getGY();
                            is_rectangle_[proc_id_] = true;
                            is_detector_ = true;
                            break;

                    }

                    // The pose update and the slot swap share one paint_lock_ section, so
                    // GetResult sees the new pose together with the newly painted corners.
                    synchronized (paint_lock_) {
                        if (is_detector_) {
                            synchronized (mAR.sync) {
                                if (mAR.bInitFrameSize) {
                                    // traAndRot: 位置(x, y, z), 回転(0, 1, 2)
                                    double[] traAndRot = wm_detect_ndk_.getTraAndRot();
                                    // On this one model the x and y position and the first two
                                    // rotation angles are negated, matching the corner mirroring
                                    // in copyRectInfo.
                                    if (Build.MODEL.equals("Nexus 5X")) {
                                        mAR.PositionV[0] = -(float) traAndRot[0];
                                        mAR.PositionV[1] = -(float) traAndRot[1];
                                        mAR.PositionV[2] = (float) traAndRot[2];
                                        mAR.RotYXZ[0] = -(float) traAndRot[3];
                                        mAR.RotYXZ[1] = -(float) traAndRot[4];
                                        mAR.RotYXZ[2] = (float) traAndRot[5];
                                    } else {
                                        mAR.PositionV[0] = (float) traAndRot[0];
                                        mAR.PositionV[1] = (float) traAndRot[1];
                                        mAR.PositionV[2] = (float) traAndRot[2];
                                        mAR.RotYXZ[0] = (float) traAndRot[3];
                                        mAR.RotYXZ[1] = (float) traAndRot[4];
                                        mAR.RotYXZ[2] = (float) traAndRot[5];
                                    }
                                }
                            }
                        }

                        // The slot just filled becomes the one drawn and read, and the next frame
                        // goes into the other; for example paint 0 / proc 1 becomes paint 1 / proc
                        // 0.
                        if (paint_id_ == 0) {
                            paint_id_ = 1;
                            proc_id_ = 0;
                        } else {
                            paint_id_ = 0;
                            proc_id_ = 1;
                        }
                    }
                    // Asks the UI thread to run onDraw with the new painting slot.
                    postInvalidate();
                    // A stop or close that arrived during detection is honoured here. STOP leaves
                    // status_ as it is and returns to wait(), CLOSE ends the loop, and otherwise
                    // the next frame is accepted.
                    synchronized (status_lock_) {
                        if (status_ == STATUS.STOP) {
                            continue;
                        } else if (status_ == STATUS.CLOSE) {
                            break;
                        }
                        status_ = STATUS.WAITING;
                    }
                }
            } catch (Exception e) {
                // Reached on an interrupted wait() or on any exception the two inner handlers do
                // not catch; it is reported with the same error type and code, and the thread
                // ends.
                Message msg = owner_handler_.obtainMessage(PreviewActivity.MESSAGE_ERROR, ErrorConst.TYPE_DETECT, ErrorConst.CODE_WMLIB_DETECTION);
                owner_handler_.sendMessage(msg);
                DebugLog.e("", "Exception " + e.getMessage());
            }
        }
    }

    /**
     * Saves the painting slot's result, which belongs to the last finished frame, along with the
     * detection flag, counters and detection time.
     */
    public void saveState(Bundle outState) {
        synchronized (paint_lock_) {
            outState.putInt(KEY_SAVE_GX, mGX[paint_id_]);
            outState.putInt(KEY_SAVE_GY, mGY[paint_id_]);
            outState.putBoolean(KEY_SAVE_IS_RECTANGLE, is_rectangle_[paint_id_]);
            outState.putIntArray(KEY_SAVE_CNR_X, mCnrX[paint_id_]);
            outState.putIntArray(KEY_SAVE_CNR_Y, mCnrY[paint_id_]);
            outState.putBoolean(KEY_SAVE_IS_DETECTOR, is_detector_);
            outState.putInt(KEY_SAVE_INFO, wm_id_);
            outState.putInt(KEY_SAVE_SUM, sum_);
            outState.putLong(KEY_SAVE_DETECT_TIME, detect_time_);
            outState.putIntArray(KEY_SAVE_LAST_IMAGE, last_image_);
        }
    }

    /**
     * Writes the saved values back into the current painting slot, so onDraw shows the restored
     * outline until the next detection swaps slots. The corner arrays are replaced by the arrays
     * the bundle returns.
     */
    public void restoreState(Bundle savedState) {
        synchronized (paint_lock_) {
            mGX[paint_id_] = savedState.getInt(KEY_SAVE_GX);
            mGY[paint_id_] = savedState.getInt(KEY_SAVE_GY);
            is_rectangle_[paint_id_] = savedState.getBoolean(KEY_SAVE_IS_RECTANGLE);
            mCnrX[paint_id_] = savedState.getIntArray(KEY_SAVE_CNR_X);
            mCnrY[paint_id_] = savedState.getIntArray(KEY_SAVE_CNR_Y);
            is_detector_ = savedState.getBoolean(KEY_SAVE_IS_DETECTOR);
            wm_id_ = savedState.getInt(KEY_SAVE_INFO);
            sum_ = savedState.getInt(KEY_SAVE_SUM);
            detect_time_ = savedState.getLong(KEY_SAVE_DETECT_TIME);
            last_image_ = savedState.getIntArray(KEY_SAVE_LAST_IMAGE);
        }
    }

    /**
     * @param handler owner handler
     */
    public void setOwnerHandler(Handler handler) {
        // Must be set before Init, whose error paths send to it directly, as do the worker's error
        // reports.
        this.owner_handler_ = handler;
    }

    /**
     * 振り343ソフト初期化
     *
     * @return true:ok other:ng
     */
    public boolean Init() {
        // Both limits are checked before the library is touched; the constructor sets the timeout
        // limit to 200.
        if (detect_timeout_limit_ < 0) {
            Message msg = owner_handler_.obtainMessage(PreviewActivity.MESSAGE_ERROR, ErrorConst.TYPE_RESOURCE, ErrorConst.CODE_CONSTANT_DATA);
            owner_handler_.sendMessage(msg);
            return false;
        }
        if (instruction_switch_interval_ < 0) {
            Message msg = owner_handler_.obtainMessage(PreviewActivity.MESSAGE_ERROR, ErrorConst.TYPE_RESOURCE, ErrorConst.CODE_CONSTANT_DATA);
            owner_handler_.sendMessage(msg);
            return false;
        }
        /**振り343ソフト初期化*/
        try {
            // Configures the library for the frame size from setSize, starts the search at the
            // image centre (for example (320, 240) for 640x480), then resets it. Any exception
            // becomes a config error, and the thread is not started.
            wm_detect_ndk_.setDetectCornerFlag(true);

            wm_detect_ndk_.setEdgeFlag(EDGE_MODE);
            wm_detect_ndk_.setImageSize(mWidth, mHeight);
            wm_detect_ndk_.setStartPoint(mWidth / 2, mHeight / 2);
            wm_detect_ndk_.reset();
        } catch (Exception e) {
            Message msg = owner_handler_.obtainMessage(PreviewActivity.MESSAGE_ERROR, ErrorConst.TYPE_CONFIG, ErrorConst.CODE_WMLIB_INITIALIZE);
            owner_handler_.sendMessage(msg);
            DebugLog.e("WmViewThread", "False to init Library. ");
            return false;
        }
        // The worker runs at maximum thread priority and accepts frames only after it has set
        // status_ to WAITING.
        wm_thread_ = new Thread(this);
        wm_thread_.setPriority(Thread.MAX_PRIORITY);
        wm_thread_.start();
        return true;
    }

    /**
     * Opens the worker to frames again after stop(). It does not notify, so the waiting thread
     * next wakes on the next accepted postFrame.
     */
    public boolean start() {
        synchronized (status_lock_) {
            status_ = STATUS.WAITING;
            return true;
        }
    }

    /**
     * The notify wakes a waiting worker, which sees STOP and goes back to wait; a worker
     * mid-detection sees STOP when it finishes and does not return to WAITING. postInvalidate
     * makes onDraw run and, seeing STOP, draw nothing.
     */
    public boolean stop() {
        synchronized (status_lock_) {
            status_ = STATUS.STOP;
        }
        synchronized (detect_sync_) {
            detect_sync_.notify();
        }
        postInvalidate();
        return true;
    }

    /**
     * Sets CLOSE, wakes the worker so it leaves its loop, then waits for the thread to end.
     * Returns false if interrupted while joining and true otherwise, including when Init never
     * started a thread.
     */
    public boolean close() {
        synchronized (status_lock_) {
            status_ = STATUS.CLOSE;
        }
        synchronized (detect_sync_) {
            detect_sync_.notify();
        }
        if (wm_thread_ != null) {
            try {
                wm_thread_.join();
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the centroid and four corners from the detector into the processing slot. Corners are
     * stored as the detector returns them, except on one model where each is mirrored through the
     * image centre; for example (100, 50) in 640x480 becomes (540, 430).
     */
    private void copyRectInfo() {
        mGX[proc_id_] = wm_detect_ndk_.getGX();
        mGY[proc_id_] = wm_detect_ndk_.getGY();
        int[] cnrX = wm_detect_ndk_.getCornerX();
        int[] cnrY = wm_detect_ndk_.getCornerY();

        if (Build.MODEL.equals("Nexus 5X")) {

            mCnrX[proc_id_][0] = mWidth - cnrX[0];
            mCnrY[proc_id_][0] = mHeight - cnrY[0];
            mCnrX[proc_id_][1] = mWidth - cnrX[1];
            mCnrY[proc_id_][1] = mHeight - cnrY[1];
            mCnrX[proc_id_][2] = mWidth - cnrX[2];
            mCnrY[proc_id_][2] = mHeight - cnrY[2];
            mCnrX[proc_id_][3] = mWidth - cnrX[3];
            mCnrY[proc_id_][3] = mHeight - cnrY[3];
        } else {
            mCnrX[proc_id_][0] = cnrX[0];
            mCnrY[proc_id_][0] = cnrY[0];
            mCnrX[proc_id_][1] = cnrX[1];
            mCnrY[proc_id_][1] = cnrY[1];
            mCnrX[proc_id_][2] = cnrX[2];
            mCnrY[proc_id_][2] = cnrY[2];
            mCnrX[proc_id_][3] = cnrX[3];
            mCnrY[proc_id_][3] = cnrY[3];
        }
        last_rect_proc_id = proc_id_;
    }

    /**
     * Draws the painting slot's quadrilateral, mapping image coordinates to the view by ratio and
     * offset. Edges run 0, 1, 3, 2 and back to 0, so corners 0 and 3 are opposite. Example: corner
     * (100, 50) with ratios 1.6875 and 3.0 and offsets 0 and 240 lands at (168.75, 390).
     */
    private void drawFrame(Canvas canvas) {
            paint_corner_.setARGB(0xff, 0, 0x99, 0xd7);
            canvas.drawLine(mCnrX[paint_id_][0] * imageToDrawRatio_x + offset_x, mCnrY[paint_id_][0] * imageToDrawRatio_y + offset_y, mCnrX[paint_id_][1] * imageToDrawRatio_x + offset_x, mCnrY[paint_id_][1] * imageToDrawRatio_y + offset_y, paint_corner_);
            canvas.drawLine(mCnrX[paint_id_][1] * imageToDrawRatio_x + offset_x, mCnrY[paint_id_][1] * imageToDrawRatio_y + offset_y, mCnrX[paint_id_][3] * imageToDrawRatio_x + offset_x, mCnrY[paint_id_][3] * imageToDrawRatio_y + offset_y, paint_corner_);
            canvas.drawLine(mCnrX[paint_id_][3] * imageToDrawRatio_x + offset_x, mCnrY[paint_id_][3] * imageToDrawRatio_y + offset_y, mCnrX[paint_id_][2] * imageToDrawRatio_x + offset_x, mCnrY[paint_id_][2] * imageToDrawRatio_y + offset_y, paint_corner_);
            canvas.drawLine(mCnrX[paint_id_][2] * imageToDrawRatio_x + offset_x, mCnrY[paint_id_][2] * imageToDrawRatio_y + offset_y, mCnrX[paint_id_][0] * imageToDrawRatio_x + offset_x, mCnrY[paint_id_][0] * imageToDrawRatio_y + offset_y, paint_corner_);


    }

    /**
     * Runs on the worker before its loop; setting is_init_ last lets onDraw draw only after every
     * Paint exists. The painting slot's centroid is parked at (-10, -10), outside the image.
     */
    private void initPaints() {
        mGX[paint_id_] = -10;
        mGY[paint_id_] = -10;
        paint_cross_in_ = new Paint();
        paint_cross_in_.setStrokeWidth(Cross.IN_WIDTH);
        paint_cross_out_ = new Paint();
        paint_cross_out_.setStrokeWidth(Cross.OUT_WIDTH);
        paint_cross_in_.setARGB(0xff, 0xff, 0xff, 0xff);
        paint_cross_out_.setARGB(0xff, 0x00, 0x00, 0x00);

        paint_corner_ = new Paint();
        paint_corner_.setStrokeWidth(CORNER_WIDTH);
        paint_corner_.setAntiAlias(true);
        paint_frame_black_ = new Paint();
        paint_frame_black_.setARGB(0xff, 0x00, 0x00, 0x00);
        paint_frame_black_.setStyle(Paint.Style.STROKE);
        paint_fill_translucent_white_ = new Paint();
        paint_fill_translucent_white_.setARGB(200, 0xff, 0xff, 0xff);
        is_init_ = true;
    }

    /**
     * Must run before status_ becomes WAITING: the slot indices, flags and times are reset so the
     * first frame goes into slot 1 while slot 0, holding no rectangle, is painted.
     */
    private void initDetectInfo() {
        first_frame_detected_time_ = 0L;
        paint_id_ = 0;
        proc_id_ = 1;
        mGX[paint_id_] = -10;
        mGY[paint_id_] = -10;
        is_rectangle_[0] = false;
        is_rectangle_[1] = false;
        is_detector_ = false;
        wm_id_ = 0;
        sum_ = 0;
        detect_time_ = 0L;
    }

    /**
     * 画像変換用のバッファを初期化します。
     */
    private void initVariables(){
        last_image_ = new int[mWidth * mHeight];
    }

    /**
     * Draws nothing until initPaints has run and nothing while stopped. first_frame_detected_time_
     * records when an outline was first available to draw and is cleared only by initDetectInfo.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        if (is_init_) {
            synchronized (status_lock_) {
                if (status_ == STATUS.STOP) {
                    return;
                }
            }

            synchronized (paint_lock_) {
                if (is_rectangle_[paint_id_] || is_detector_) {
                    if (first_frame_detected_time_ == 0) {
                        first_frame_detected_time_ = System.currentTimeMillis();
                    }

                    drawFrame(canvas);

                }
            }
        }
    }

    /**
     * Draws the camera bitmap at alpha 128, about half opacity, scaled from the full image
     * rectangle into the same draw area the outline uses.
     */
    private void drawLastImage(Canvas canvas){
        Paint paint = new Paint();

        paint.setAlpha(128);
        Matrix matrix = new Matrix();
        matrix.setTranslate(offset_x, offset_y);
        matrix.setScale(imageToDrawRatio_x, imageToDrawRatio_y);
        canvas.drawBitmap(camera, new Rect(0,0,mWidth,mHeight),new Rect(offset_x, offset_y, (int)(offset_x + mWidth * imageToDrawRatio_x), (int)(offset_y + mHeight * imageToDrawRatio_y)),paint);
    }

    private static final int EDGE_MODE = 0;
    private static final int CORNER_WIDTH = 5;
    /**
     * setOwnerHandler, setSize and Init must follow before frames are posted.
     * detect_timeout_limit_ is set to 200, which passes Init's check.
     */
    public WmViewThread(Context context, WmDetectNDK wm_detect_ndk, int image_id) {
        super(context);
        mAR = new AR();
        wm_detect_ndk_ = wm_detect_ndk;
        initVariables();
        detect_timeout_limit_ = 200;
    }
}
