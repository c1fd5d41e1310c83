/*
 * Status codes: Ok is zero, and both network error codes are negative.
 */
package com.norlevo.childhealth.net;

public class ErrorCode {
	/**
	 * 网络错误
	 */
	public static final int native_net_err = -2;
	public static final int net_err = -1;
	
	public static final int Ok = 0;
}
