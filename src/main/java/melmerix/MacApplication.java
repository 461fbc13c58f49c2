/*
 * Registers a MacAppHandler bound to this application on construction.
 */
package melmerix;

import com.apple.eawt.Application;

public final class MacApplication extends Application {
	
	public MacApplication() {
		addApplicationListener(new MacAppHandler(this));
	}

}
