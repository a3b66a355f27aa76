/*
 * Common fields of every API reply; Gson fills only errCode and errMsg, leaving statusCode at 0.
 */
package com.velvavex.host.api;

public class BaseResponse {
	public int statusCode;

	@com.google.gson.annotations.Expose
	public int errCode;
	
	@com.google.gson.annotations.Expose
	public String errMsg;
}
