// Stand-in for com.webrenderer.event.BrowserListener of the commercial WebRenderer browser component, which
// cannot be had. Compile-level only: it declares just the members PresentationPanel uses.
package com.webrenderer.event;

public interface BrowserListener {

	void onBeforeNavigate(BrowserEvent event);

	void onContextMenu(BrowserEvent event);

	void onLinkChange(BrowserEvent event);

	void onLoadIntercept(BrowserEvent event);

	void onNavigationCancelled(BrowserEvent event);

	void onTitleChange(BrowserEvent event);

	void onURLChange(BrowserEvent event);
}
