// Stand-in for com.webrenderer.IBrowserCanvas of the commercial WebRenderer browser component,
// which cannot be had. Compile-level only: it declares just the members PresentationPanel calls;
// BrowserFactory never hands out an instance.
package com.webrenderer;

import java.awt.Component;
import java.awt.image.BufferedImage;

import com.webrenderer.event.BrowserListener;
import com.webrenderer.event.JavascriptListener;
import com.webrenderer.event.MouseListener;
import com.webrenderer.event.NetworkListener;
import com.webrenderer.event.PromptListener;

public interface IBrowserCanvas {

	void reload(int flags);

	void enableDefaultContextMenu(boolean enable);

	void loadURL(String url);

	void loadURL(int flags, String url, byte[] postData, String targetFrame, String headers);

	void setPrefProperty(String name, boolean value);

	void showScrollBars(boolean show);

	boolean isScrollBarsVisible();

	void allowPopups(boolean allow);

	Component getCanvas();

	void addJavascriptListener(JavascriptListener listener);

	void addBrowserListener(BrowserListener listener);

	void addNetworkListener(NetworkListener listener);

	void addMouseListener(MouseListener listener);

	void addPromptListener(PromptListener listener);

	BufferedImage saveToBufferedImage(boolean flag1, boolean flag2);

	void setPopupParentWindow(boolean enable);

	void stopLoad();

	String getURL();

	boolean canGoBack();

	boolean canGoForward();

	void goBack();

	void goForward();

	void grabFocus();
}
