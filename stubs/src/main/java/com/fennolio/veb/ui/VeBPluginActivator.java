/*
 * Stand-in for VeB's UI plug-in: keeps the project event listeners and tells them, on the UI
 * thread, when VeB opens or closes a project.
 */
package com.fennolio.veb.ui;

import com.fennolio.veb.core.VeBCorePluginActivator;
import com.fennolio.veb.core.VeBProject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Display;

public class VeBPluginActivator
{
	private static final VeBPluginActivator plugin = new VeBPluginActivator();

	public final List<IVeBProjectEventListener> listeners = new CopyOnWriteArrayList<IVeBProjectEventListener>();

	/** The project folder to open once a listener has registered, or null. */
	public String pending;

	public static VeBPluginActivator getDefault()
	{
		return plugin;
	}

	public void addVeBProjectEventListener(IVeBProjectEventListener listener)
	{
		listeners.add(listener);
		final String folder = pending;
		pending = null;
		if (folder != null)
			Display.getDefault().asyncExec(() -> open(folder));
	}

	public void removeVeBProjectEventListener(IVeBProjectEventListener listener)
	{
		listeners.remove(listener);
	}

	public void open(String folder)
	{
		VeBCorePluginActivator.getDefault().activeProject = new VeBProject(folder);
		tell(true);
	}

	/** Closes the open project, if any. */
	public void close()
	{
		if (VeBCorePluginActivator.getDefault().activeProject != null)
			tell(false);
		VeBCorePluginActivator.getDefault().activeProject = null;
	}

	private void tell(boolean opened)
	{
		System.err.println("VeB: project " + (opened ? "opened: " : "closed: ") + VeBCorePluginActivator.getDefault().activeProject.getPath());
		VeBProjectEvent event = new VeBProjectEvent();
		Display.getDefault().syncExec(() -> {
			for (IVeBProjectEventListener listener : listeners)
				if (opened)
					listener.vebProjectOpened(event);
				else
					listener.vebProjectClosed(event);
		});
	}
}
