/*
 * Java face of a native library. The constructor loads the library by name, and each native method
 * binds to a matching function in it that returns a JniResult. Most calls also take an Android
 * Context, and several take a byte buffer.
 */
package cfca.mobile.keydevice;

import android.content.Context;

import java.io.Serializable;

public class NativeKeyDeviceDriver implements Serializable{

	public NativeKeyDeviceDriver(String fileName){
		
		// System.loadLibrary throws UnsatisfiedLinkError when the library cannot be found, so a
		// failed load aborts construction before any native method can run.
		System.loadLibrary(fileName);
		
	}
	
	public native JniResult getX509Certificates(Context context);
	
	public native JniResult importX509Certificate(byte[] buffer, Context context);
	
	public native JniResult deleteCertificate(byte[] buffer, Context context);

	public native JniResult isConnected();
	
	public native JniResult getDeviceSerialNumber(Context ctx);
	
	public native JniResult createRSAKey(String passwd, Context context, int keyLen);
	
	public native JniResult signMessage(byte[] buffer, String passwd, Context context, 
			byte[] message, String hashAlg, int pkcslType, String para);
	
	public native JniResult getPasswordCanRetries(byte[] buffer);
	
	public native JniResult changePassword(byte[] buffer, String passwd, String newPasswd, Context context);
	
	public native JniResult getVImage();
	
	public native JniResult decryptEnvelopeData(byte[] buffer, String passwd, Context context, byte[] message);
	
}
