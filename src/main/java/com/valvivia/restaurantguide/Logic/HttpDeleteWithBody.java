package com.valvivia.restaurantguide.Logic;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/** A DELETE request that may carry an entity, which HttpDelete cannot. */
public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

	public HttpDeleteWithBody(String url) {
		super();
		setURI(URI.create(url));
	}

	@Override
	public String getMethod() {
		return "DELETE";
	}
}
