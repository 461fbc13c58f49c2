// Stand-in for com.webrenderer.event.BrowserEvent of the commercial WebRenderer browser component, which
// cannot be had. Compile-level only: it declares just the members PresentationPanel uses.
package com.webrenderer.event;

public interface BrowserEvent {

	String getPOSTData();

	String getTargetFrame();

	boolean isTopFrame();

	String getURL();

	String getLink();

	void blockLoad();
}
