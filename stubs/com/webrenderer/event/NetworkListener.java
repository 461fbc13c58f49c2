// Stand-in for com.webrenderer.event.NetworkListener of the commercial WebRenderer browser component, which
// cannot be had. Compile-level only: it declares just the members PresentationPanel uses.
package com.webrenderer.event;

public interface NetworkListener {

	void onProgressChange(NetworkEvent event);

	void onDocumentLoad(NetworkEvent event);

	void onNetworkStatus(NetworkEvent event);

	void onNetworkError(NetworkEvent event);

	void onHTTPResponse(NetworkEvent event);

	void onHTTPInterceptHeaders(NetworkEvent event);

	void onDocumentComplete(NetworkEvent event);
}
