// Stand-in for com.webrenderer.event.JavascriptListener of the commercial WebRenderer browser component, which
// cannot be had. Compile-level only: it declares just the members PresentationPanel uses.
package com.webrenderer.event;

public interface JavascriptListener {

	void onJavascriptDialog(JavascriptEvent event);

	void onJavascriptStatusChange(JavascriptEvent event);
}
