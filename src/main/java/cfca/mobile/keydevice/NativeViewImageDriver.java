/*
 * Loads a named native library in its constructor and exposes two native calls from it, each
 * returning a JniResult.
 */
package cfca.mobile.keydevice;

import java.io.Serializable;

public class NativeViewImageDriver implements Serializable {
	
	private static final long serialVersionUID = -6582710430750774244L;

	public NativeViewImageDriver(String fileName){
		System.loadLibrary(fileName);
	}
	
    public native JniResult getVImage();
	
	public native JniResult verifyVImage(String pin);
}
