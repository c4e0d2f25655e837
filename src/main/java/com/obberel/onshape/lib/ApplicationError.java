package com.obberel.onshape.lib;

/**
 * Contiene las informaciones relativas a la ultima excepción
 * producida durante la ejecución de la aplicación.
 */
public class ApplicationError {
	
	/**
	 * Static fields shared process-wide. Only the most recent error is kept, and init resets all
	 * three fields to null.
	 */
	public static String mDeviceInfo;
	public static String mErrorMessage;
	public static String mStackTrace;
	
	public static void init() {
		mDeviceInfo = null;
		mErrorMessage = null;
		mStackTrace = null;
	}
	
}
