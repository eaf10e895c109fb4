/*
 * Stand-in for VeB's core plug-in: knows the project that VeB has open.
 */
package com.fennolio.veb.core;

public class VeBCorePluginActivator
{
	private static final VeBCorePluginActivator plugin = new VeBCorePluginActivator();

	public VeBProject activeProject;

	public static VeBCorePluginActivator getDefault()
	{
		return plugin;
	}

	public VeBProject getActiveProject()
	{
		return activeProject;
	}
}
