/*
 * Java binding to a native detection library, loaded when the class initialises; each constructor
 * call runs init so the native side is set up before use. Callers pass frames through setImageData
 * and setImageSize, run detect with a presentation time, then read the position, corner arrays and
 * translation and rotation values.
 */
package jp.co.garrebex.mvwm.wmdetect;

import java.nio.ByteBuffer;

/**
 *  検出エンジンのインターフェースとなるクラス
 *
 */
public class WmDetectNDK {
    //ライブラリのバージョン
    public static final String VERSION_INFO = "3.0" + "-NDK";

    //コンストラクタ
    public WmDetectNDK(){
        init();
    }

    static {
        System.loadLibrary("WmDetectLibrary29");
    }

    public native void init(); //初期化
    public native void setEdgeFlag(int edgeflag);
    public native int detect(long presentationTime); //検出
    public native int getGX(); //検出後に、xの位置情報を取得
    public native int getGY(); //検出後に、yの位置情報を取得
    public native int[] getCornerX();
    public native int[] getCornerY();
    public native void setImageData(ByteBuffer data, int width, int height);
    public native void setImageSize(int width, int height);
    public native void setCameraAngle(float angleH, float angleV);
    public native void setDetectCornerFlag(boolean isDetectCornerFlag);
    public native void setFrameSize(float frameW, float frameH);
    public native void setStartPoint(int initX, int initY);
    public native double[] getTraAndRot();
    public native void reset();
}
