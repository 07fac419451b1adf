// Stand-in for xUtils 2's com.lidroid.xutils.http.RequestParams (xUtils 2 is not served by a
// registry): headers, query-string parameters and a request body for HttpUtils.send. xUtils 2 takes
// the body as an Apache HttpEntity, which Android no longer ships; here setBodyEntity takes the body
// text and its content type.
package com.lidroid.xutils.http;

import java.util.ArrayList;
import java.util.List;

public class RequestParams {
	private final List<String[]> headers = new ArrayList<String[]>();
	private final List<String[]> queryStringParams = new ArrayList<String[]>();
	private String bodyContent;
	private String bodyContentType;

	public void addHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	public void addQueryStringParameter(String name, String value) {
		queryStringParams.add(new String[] { name, value });
	}

	public void setBodyEntity(String content, String contentType) {
		bodyContent = content;
		bodyContentType = contentType;
	}

	/** Each entry is {name, value}. */
	public List<String[]> getHeaders() {
		return headers;
	}

	/** Each entry is {name, value}. */
	public List<String[]> getQueryStringParams() {
		return queryStringParams;
	}

	public String getBodyContent() {
		return bodyContent;
	}

	public String getBodyContentType() {
		return bodyContentType;
	}
}
