package com.velvavex.host.api;

/**
 * Filled from the response JSON by the parser built in BaseApiRequest.
 */
public class BaseResponse {
	public int statusCode;

	@com.google.a.a.a_2
	public int errCode;
	
	@com.google.a.a.a_2
	public String errMsg;
}
