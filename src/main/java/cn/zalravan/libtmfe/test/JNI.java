/*
 * Declares native entry points; Recorder calls mfeStart, feeds samples with mfeSendData, polls
 * mfeDetect, copies bytes out with mfeGetCallbackData, then calls mfeStop.
 */
package cn.zalravan.libtmfe.test;

public class JNI {
	
	public native int mfeDetect();
	
	public native int mfeGetCallbackData(byte[] data, int length);
	
	public native int mfeInit();
	
	public native int mfeOpen();

	public native void mfeSendData(short[] data, int length);
	
	public native int mfeStart();
	
	public native int mfeStop();

	public native int mfeClose();
	
	public native int mfeExit();
	
}
