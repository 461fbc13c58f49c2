// Stand-in for com.webrenderer.event.NetworkEvent of the commercial WebRenderer browser component, which
// cannot be had. Compile-level only: it declares just the members PresentationPanel uses.
package com.webrenderer.event;

public interface NetworkEvent {
}
