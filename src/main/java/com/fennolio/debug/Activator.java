/*
 * Manages the plug-in life cycle. start records the shared instance and the bundle context, and
 * subscribes one DebugLoaderAction to VeB project events. stop unsubscribes it before clearing the
 * shared instance. The class also resolves helper scripts packaged under tools/ in this bundle to
 * file-system paths, and writes failures to the plug-in log. getDefault is set by the constructor,
 * while getinstance is set only once start finishes.
 */
package com.fennolio.debug;

import com.fennolio.veb.core.VeBLogger;
import com.fennolio.veb.ui.VeBPluginActivator;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin
{	
	/**
	 * Single listener for project open and close events; the same object must be passed to both
	 * add and remove.
	 */
	DebugLoaderAction dbgLoadAction = new DebugLoaderAction();
	// The plug-in ID
	public static final String PLUGIN_ID = "com.fennolio.debug"; //$NON-NLS-1$
	
	//for bundle context object
	public static BundleContext bundle_Context;
	
	// The shared instance
	private static Activator plugin;
	
	public static Activator instance = null;

	/**
	 * The constructor
	 */
	public Activator()
	{
			// Keeps the first constructed instance; start later overwrites it with the running
			// one.
			if(plugin==null)
			{
				plugin=this;
			}
	}

	public static Activator getinstance()
	{
		return instance;
	}


	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		plugin=this;
		// Stored statically so that DebugLoaderAction can list and uninstall bundles through it.
		setBundle_Context(getBundle().getBundleContext());

		VeBPluginActivator.getDefault().addVeBProjectEventListener(dbgLoadAction);
	
		instance = this;
	}

	public void stop(BundleContext context) throws Exception
	{
		// Unsubscribes before plugin is cleared, because the event handlers call getDefault.
		VeBPluginActivator.getDefault().removeVeBProjectEventListener(dbgLoadAction);
		plugin=null;

		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 */
	public static Activator getDefault()
	{
		return plugin;
	}

	public BundleContext getBundle_Context() 
	{
		return bundle_Context;
	}

	public static void setBundle_Context(BundleContext bundle_Context)  
	{
		Activator.bundle_Context = bundle_Context;
	}

	public String getDbgVersionCompareFilePath()
	{
		String libraryPath = "";
		try 
		{
			// Returns an empty string when the bundle is absent or resolution fails; resolve turns
			// the bundle-relative URL into a file URL, whose path becomes the OS path.
			Bundle thisPlugin = Platform.getBundle(Activator.PLUGIN_ID);
			if(thisPlugin != null){
				URL libURL = FileLocator.find(thisPlugin,new Path("tools/Extract.vbs"),null);
				libURL = FileLocator.resolve(libURL);
				libraryPath = new Path(new File(libURL.getFile()).getAbsolutePath()).toOSString();
			}
		} catch (IOException e) {
			VeBLogger.getInstance().log("Debugger Version Compararison File Missing\n");
			logPluginError(e);
		}
		
		return libraryPath;
		
	}
	
	public String getRegisterDllsDynamicallyFilePath()
	{
		String libraryPath = "";
		try
		{
			Bundle thisPlugin = Platform.getBundle(Activator.PLUGIN_ID);
			if(thisPlugin != null){
				URL libURL = FileLocator.find(thisPlugin,new Path("tools/installdynamic.bat"),null);
				libURL = FileLocator.resolve(libURL);
				libraryPath = new Path(new File(libURL.getFile()).getAbsolutePath()).toOSString();
			}
		} 
		catch (IOException e) 
		{
			VeBLogger.getInstance().log("Install dynamic missing for DLL registrations\n");
			logPluginError(e);
		}
	
		return libraryPath;
	}
	
	public void logPluginError(Throwable e){
		String errMessage = e.getMessage();
		// Replaced with an empty string so the status always carries a message, as for exceptions
		// built without one.
		if(errMessage == null )
			errMessage = new String();
		IStatus status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, IStatus.OK, errMessage, e);
		
		getLog().log(status);
	}
	
}
