/*
 * Activates this plug-in after workbench startup, which registers the project listener.
 */
package com.fennolio.debug;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;

public class Startup implements IStartup {
	
	public void earlyStartup() {
		Platform.getPlugin(Activator.PLUGIN_ID);
	}

}
