// Stand-in for com.webrenderer.event.MouseListener of the commercial WebRenderer browser component, which
// cannot be had. Compile-level only: it declares just the members PresentationPanel uses.
package com.webrenderer.event;

public interface MouseListener {

	void onClick(MouseEvent event);

	void onDoubleClick(MouseEvent event);

	void onMouseDown(MouseEvent event);

	void onMouseUp(MouseEvent event);
}
