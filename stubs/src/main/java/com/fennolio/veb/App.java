/*
 * Stand-in for VeB's application: shows the workbench with one empty perspective, opens the
 * project folder given as argument once the plug-in has registered, and closes that project
 * when the workbench closes.
 */
package com.fennolio.veb;

import com.fennolio.veb.ui.VeBPluginActivator;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

public class App extends WorkbenchAdvisor implements IApplication, IPerspectiveFactory
{
	public Object start(IApplicationContext context)
	{
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		if (args.length > 0)
			VeBPluginActivator.getDefault().pending = args[0];
		Display display = PlatformUI.createDisplay();
		PlatformUI.createAndRunWorkbench(display, this);
		display.dispose();
		return EXIT_OK;
	}

	public void stop()
	{
	}

	public String getInitialWindowPerspectiveId()
	{
		return "com.fennolio.veb.perspective";
	}

	public boolean preShutdown()
	{
		VeBPluginActivator.getDefault().close();
		return true;
	}

	public void createInitialLayout(IPageLayout layout)
	{
	}
}
