/*
 * Chooses which copy of the debugger plug-in VeB should load when a project opens, and prepares it
 * for the next restart. run looks for the required jars and DLLs first under the project and then
 * under the VeB install. It compares the two debugger ui jars with a script and, depending on the
 * exit code, either registers DLLs for the project copy or runs an update batch file. It then
 * uninstalls the running debugger ui bundle, records the bundle names and the CommandLine system
 * property, and asks the user to restart. close undoes the project choice when a project closes.
 */
package com.fennolio.debug;

import com.fennolio.veb.core.VeBCorePluginActivator;
import com.fennolio.veb.core.VeBLogger;
import com.fennolio.veb.core.VeBProject;
import com.fennolio.veb.ui.IVeBProjectEventListener;
import com.fennolio.veb.ui.VeBProjectEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class DebugLoaderAction extends Action implements IVeBProjectEventListener
{
	/**
	 * Last constructed object, returned by getInstance; Activator creates one per Activator
	 * object.
	 */
	static DebugLoaderAction instance = null;

	private List<Bundle> installedBundles = new ArrayList<Bundle>();
	/**
	 * File names of the debugger bundles to load, as found by findFileHavingSequence; an entry is
	 * null when no jar matched.
	 */
	private List<String> debuggerBundles  = new ArrayList<String>();

	private String projpath;
	private String dbgpath;
	private String vebpath;
	private String dbgPath_plugin;
	private String vebpath_plugin;
	/*
	 * 1 - Debugger from the project directory
	 * 2 - Debugger from the VEB install directory
	 * 3 - VEB directory with new debugger installer
	 */
	private int featureUsed;
	
	/**
	 * Exit code of the version-compare script; doVersionComparison writes it, run reads it and
	 * resets it to 0 at the end.
	 */
	int returnCodeForVersionCompare = 0;
	
	/**
	 * Stored in the CommandLine property whenever the install copy is used; it starts the debugger
	 * jar from plugins, relative to the working directory, with a JDWP agent on the loopback
	 * address.
	 */
	private static final String remoteDebugCommand="java -agentlib:jdwp=transport=dt_socket,server=y,suspend=n," +
					"address=127.0.0.1:12000 -Djava.library.path=. -jar ./plugins/com.fennolio.debugger.jar";
	
	public DebugLoaderAction() 
	{
		instance = this;
		projpath = "";
		dbgpath  = "";
		vebpath  = "";
		dbgPath_plugin="";
		vebpath_plugin="";
		featureUsed=0;
	}
	
	public static DebugLoaderAction getInstance()
	{
		return instance;
	}
	
	public List<String> getDebuggerBundles() {
		return debuggerBundles;
	}

	public void setDebuggerBundles(List<String> loadableDebuggerBundles) {
		// Clears the previous list before swapping in the caller's list, so any list obtained
		// earlier from getDebuggerBundles is left empty.
		this.debuggerBundles.clear();
		this.debuggerBundles = loadableDebuggerBundles;
	}
	
	public int getFeatureUsed() {
		return featureUsed;
	}
	
	public void setFeatureUsed(int featureUsed) {
		this.featureUsed = featureUsed;
	}
	
	public void showDebuggerFilesNotFoundMessage()
	{
		VeBLogger.getInstance().log("Required Debugger Files Missing from Project\n");
		
	}
	
	public void run() {
		run(this);
	}
	public void run(IAction action)
	{
		boolean fileNotFound = false;

		// With no active project, projpath and dbgpath keep their previous values, which are empty
		// strings before the first project.
		VeBProject vebProject = VeBCorePluginActivator.getDefault().getActiveProject();
		if (vebProject != null) { 
			projpath = vebProject.getPath();
			// No separator is inserted, so the folder name is appended directly to whatever
			// getPath returns.
			dbgpath = projpath + "A5Debugger";
			dbgPath_plugin=dbgpath+"\\plugins";
		}
		
		URL installUrl = Platform.getInstallLocation().getURL();
		// Converts the install URL path to a Windows path by cutting one character from each end;
		// for example /C:/VEB/ becomes C:/VEB/, then C:\VEB\, then C:\VEB.
		vebpath = installUrl.getPath();
		vebpath = vebpath.substring(1);
		vebpath = vebpath.replace('/','\\');
		vebpath = vebpath.substring(0, vebpath.length()-1);
		vebpath_plugin=vebpath+"\\plugins";
		
		File dbgdir = new File(dbgpath);
		// The project copy counts only if both debugger jars are under plugins and both DLLs are
		// in the debugger folder itself.
		if (dbgdir.getAbsoluteFile().exists())
		{	
			File uiJar = new File(dbgPath_plugin, "com.fennolio.debugger.ui.jar");
			if (!( uiJar.exists() ) )
			{		
				fileNotFound = true;
			}
			File coreJar = new File(dbgPath_plugin, "com.fennolio.debugger.jar");
			if (!( coreJar.exists() ) )
			{		
				fileNotFound = true;
			}
			File symbolManagerDll = new File(dbgpath, "SymbolManager.dll");
			if (!( symbolManagerDll.exists() ) )
			{		
				fileNotFound = true;
			}
		
			File msdiaDll = new File(dbgpath, "msdia80.dll");
			if (!( msdiaDll.exists() ) )
			{		
				fileNotFound = true;
			}
		} 
		else
		{	
			fileNotFound = true;
		}

		if (fileNotFound)
		{
			// Falls back to the Debugger folder of the VeB install; if that folder is missing, the
			// method returns without logging.
			dbgpath = vebpath + "\\Debugger";
			dbgPath_plugin=dbgpath+"\\plugins";
			dbgdir = new File(dbgpath);
			if (dbgdir.getAbsoluteFile().exists())
			{	
				// Re-evaluate using the VEB install directory
				fileNotFound = false;
				File uiJar = new File(dbgPath_plugin, "com.fennolio.debugger.ui.jar");
				if (!( uiJar.exists() ) )
				{		
					fileNotFound = true;
				}
				File coreJar = new File(dbgPath_plugin, "com.fennolio.debugger.jar");
				if (!( coreJar.exists() ) )
				{		
					fileNotFound = true;
				}
				
				File symbolManagerDll = new File(dbgpath, "SymbolManager.dll");
				if (!( symbolManagerDll.exists() ) )
				{		
					fileNotFound = true;
				}
			
				File msdiaDll = new File(dbgpath, "msdia80.dll");
				if (!( msdiaDll.exists() ) )
				{		
					fileNotFound = true;
				}
		
			} else
			{		
				return;
			}
		}
			
		// Reached when the folder in use lacks a required file; the message goes to the VeB log,
		// not to a dialog.
		if (fileNotFound) {
			showDebuggerFilesNotFoundMessage();
			return;
		}
		
		//Full Path for Comparing Version Of Files
		String filePath = Activator.getDefault().getDbgVersionCompareFilePath();
		
		String uiBundlePath=findFileHavingSequence(dbgPath_plugin,"com.fennolio.debugger.ui");
		String fullPathForProjectDirVersion=dbgPath_plugin + "\\"+ uiBundlePath;
		String fullPathVebDirVersion=vebpath_plugin + "\\"+ findFileHavingSequence(vebpath_plugin,"com.fennolio.debugger.ui");
		
		try
		{
			// wscript runs the comparison on the two ui jars; the exit code picks the path below:
			// 0 stops, a negative code logs and stops, and 1 to 3 pick a source.
			ProcessBuilder pb = new ProcessBuilder("wscript.exe",filePath,fullPathForProjectDirVersion, fullPathVebDirVersion);
			doVersionComparison(pb);
			if(returnCodeForVersionCompare<0)
			{
				VeBLogger.getInstance().log("Error while detecting the Debugger version in Project\n");
				return ;
			}
		} catch (Exception e) {
			// If starting or waiting fails, the code keeps its earlier value, normally 0, so run
			// stops at the check below.
			VeBLogger.getInstance().log("Couldn't Compare Debugger Versions ....\n");
			Activator.getDefault().logPluginError(e);
		}
		
		if (returnCodeForVersionCompare==0)
			return;

		// Stays null for an exit code other than 1 to 3; the running ui bundle is still
		// uninstalled, but no restart prompt appears.
		String debuggerInstallPath=null;
		
		//Stop the active debugger bundle
		stopActiveDebugger();
		
		if (returnCodeForVersionCompare==1)
		{
			// Code 1 keeps the project copy: DLLs are registered, only its ui jar is listed, and
			// CommandLine points at the project's core jar.
			autoLoad();
			//Locate the debugger core jar
			String coreBundlePath=findFileHavingSequence(dbgPath_plugin,"com.fennolio.debugger");
			// Only the text before the first underscore is compared, so
			// com.fennolio.debugger.ui_1.0.jar does not match the core lookup, while
			// com.fennolio.debugger.jar does.
			String corePath=dbgPath_plugin + "\\"+ coreBundlePath;
			String commandLine = "java -agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:12000" + "  " + "-Djava.library.path=. -jar " + corePath;
			System.setProperty("CommandLine",commandLine);
			debuggerInstallPath=dbgpath;
			setFeatureUsed(1);
		}
		else if (returnCodeForVersionCompare==2)
		{
			// Codes 2 and 3 run the update script from the debugger folder and set the fixed
			// remote command; code 3 also lists the CDT bundles.
			autoUpdate(false);
			System.setProperty("CommandLine",remoteDebugCommand);
			debuggerInstallPath=vebpath;
			setFeatureUsed(2);
		}
		else if (returnCodeForVersionCompare==3)
		{
			autoUpdate(true);
			System.setProperty("CommandLine",remoteDebugCommand);
			debuggerInstallPath=vebpath;
			setFeatureUsed(3);
		}
		if(debuggerInstallPath!=null)
			loadDebuggerAndStart(debuggerInstallPath);
		
		returnCodeForVersionCompare = 0;
	}

	public void doVersionComparison(final ProcessBuilder pb)	{
		
		// showWhile runs the task on the calling thread under a busy cursor, so run continues only
		// after the script has exited.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				try {
					Process runningProcess = pb.start();
					if (runningProcess != null) {
						runningProcess.waitFor();
					}
					returnCodeForVersionCompare = runningProcess.exitValue();
				} catch (Exception e) {
					VeBLogger.getInstance().log("Couldn't Compare Debugger Versions ....\n");
					Activator.getDefault().logPluginError(e);
				}
			}
		});
		
	}
	
	/**
	 * Registers the debugger DLLs for the project copy through installdynamic.bat, then lists only
	 * the project's ui jar.
	 */
	public void autoLoad()	{

		String pathTool = null;
		String filePath = Activator.getDefault().getRegisterDllsDynamicallyFilePath();
		File registerDllsFile = new File(filePath);
		if (registerDllsFile.exists())
		{
			pathTool = registerDllsFile.getParent();
		    try {
		    	// cmd /c start opens the batch file in its own window with dbgpath as its
		    	// argument, in the script's folder; waitFor waits on the outer cmd.
		    	String[] command = new String[5];
		    	command[0]="cmd";
		    	command[1] ="/c";
		        command[2] ="start";
		        command[3] = filePath;
		        command[4] =dbgpath;
		        ProcessBuilder pb = new ProcessBuilder(command);
		        pb.directory(new File(pathTool));
		        Process runningProcess = pb.start();
		        if (runningProcess != null) {
		        	runningProcess.waitFor();
		        }
			} catch (Exception e) {
				VeBLogger.getInstance().log("Couldn't run installdynamic.bat....\n");
				Activator.getDefault().logPluginError(e);
			}
		} else {
			VeBLogger.getInstance().log("Unable to excute the operation for registering DLLs Dynamically..");
		}
		// The bundle list is set even when registration was skipped or failed.
		List<String> debuggerBundlesName = new ArrayList<String>();
		debuggerBundlesName.add(findFileHavingSequence(dbgPath_plugin,"com.fennolio.debugger.ui"));
		setDebuggerBundles(debuggerBundlesName);
	}
	
	/**
	 * Prefers update.bat with /f and falls back to install.bat with /i; if neither exists, it logs
	 * and leaves the bundle list unchanged.
	 */
	public void autoUpdate(boolean firstTimeInstall)
	{
		String updateFileCMD = dbgpath + "\\update.bat";
		String fileInstallAction="/f";
		String usb3InstallAction="/usb3";
		
		File file_update = new File(updateFileCMD);
		if (!file_update.exists())
		{
			updateFileCMD = dbgpath + "\\install.bat";
			file_update = new File(updateFileCMD);
			if (!file_update.exists())
			{
				VeBLogger.getInstance().log("Unable to load Latest Debugger Files..");
				return;
			}
			fileInstallAction="/i";
		}
		  
		List<String> cmdList = new ArrayList<String>();
		cmdList.add("cmd");
		cmdList.add("/c");
		cmdList.add("start");
		// start /wait keeps the outer cmd running until the batch window's cmd ends, so waitFor
		// below covers the whole script.
		cmdList.add("/wait");
		cmdList.add("cmd");
		cmdList.add("/c");
		cmdList.add(updateFileCMD);
		cmdList.add(fileInstallAction);
		cmdList.add(usb3InstallAction);
		// The batch file receives the install action, /usb3 and the VeB install path, in that
		// order.
		cmdList.add(vebpath);
		try
		{
			ProcessBuilder pb = new ProcessBuilder(cmdList);
			pb.directory(new File(dbgpath));
			pb.redirectErrorStream(true);
			Process runningProcess = pb.start();
			BufferedReader resultReader = new BufferedReader(new InputStreamReader(runningProcess.getInputStream()));
			String line = "";			
			// Output is read to the end so that the child cannot block on a full pipe before
			// waitFor.
			while ((line = resultReader.readLine()) != null) {
			}
			resultReader.close();
			// Exit code 1 is reported as missing admin rights; other codes are not checked.
			if(runningProcess.waitFor() == 1) {
				VeBLogger.getInstance().log("Run VEB with Proper Admin Rights\n");
			}

		} catch (Exception e) {
			Activator.getDefault().logPluginError(e);
		}
		List<String> debuggerBundlesName = new ArrayList<String>();
		// A first install also lists eight CDT bundles from the install's plugins folder, ahead of
		// the debugger ui.
		if(firstTimeInstall){
			debuggerBundlesName.add(findFileHavingSequence(this.vebpath_plugin,"org.eclipse.cdt.debug.core"));
			debuggerBundlesName.add(findFileHavingSequence(this.vebpath_plugin,"org.eclipse.cdt.debug.ui"));
			debuggerBundlesName.add(findFileHavingSequence(this.vebpath_plugin,"org.eclipse.cdt.launch"));
			debuggerBundlesName.add(findFileHavingSequence(this.vebpath_plugin,"org.eclipse.cdt.gdb"));
			debuggerBundlesName.add(findFileHavingSequence(this.vebpath_plugin,"org.eclipse.cdt.dsf"));
			debuggerBundlesName.add(findFileHavingSequence(this.vebpath_plugin,"org.eclipse.cdt.dsf.gdb"));
			debuggerBundlesName.add(findFileHavingSequence(this.vebpath_plugin,"org.eclipse.cdt.dsf.ui"));
			debuggerBundlesName.add(findFileHavingSequence(this.vebpath_plugin,"org.eclipse.cdt.dsf.gdb.ui"));
		}
		debuggerBundlesName.add(findFileHavingSequence(this.vebpath_plugin,"com.fennolio.debugger.ui"));
		setDebuggerBundles(debuggerBundlesName );
	}

	
	/**
	 * Stops and uninstalls every bundle whose symbolic name equals com.fennolio.debugger.ui,
	 * ignoring case. Returns true when none is found too, and false on the first failure, which
	 * leaves later bundles untouched.
	 */
	public boolean stopActiveDebugger(){
		BundleContext context = Activator.getDefault().getBundle_Context();
		Bundle []bundles = context.getBundles();
		boolean uninstallStatus=true;
		try
		{
			for(Bundle bundle : bundles)
			{
				if(bundle.getSymbolicName().equalsIgnoreCase("com.fennolio.debugger.ui"))
				{
					bundle.stop();
					bundle.uninstall();
					uninstallStatus=true;
				}	
			}
		}
		catch(Exception e)
		{
			Activator.getDefault().logPluginError(e);
			return false;
		}
		return uninstallStatus;
	}

	/**
	 * Returns the first jar in listing order whose name before the first underscore, or whose
	 * whole name minus .jar, equals the sequence ignoring case; returns null when none matches.
	 */
	public String findFileHavingSequence(String folderPath,String requiredSequence){
		String jarFile=null;
		File[] files;
		File folder= new File(folderPath);
		files= folder.listFiles();
		
		for(File file: files) {
			/*return only file name */
			if(file.isFile()) { 
				if(file.getName().endsWith("jar")) {
					jarFile = file.getName();
					int index = jarFile.indexOf('_');
					// index > 0 skips names that begin with an underscore;
					// com.fennolio.debugger.ui_2.1.jar matches com.fennolio.debugger.ui but not
					// com.fennolio.debugger.
					if(index > 0 && jarFile.substring(0,index).equalsIgnoreCase(requiredSequence)) {
						return jarFile; //Returning same file in case new plugin is packaged with _version#
					}else if(jarFile.equalsIgnoreCase(requiredSequence+".jar")) {
						return jarFile;
					}
				}
			}
		}
		return null;
	}
	
	public void loadDebuggerAndStart(String debuggerInstallPath) {
		// The new bundles take effect only after VeB restarts, so this prompt is the last step of
		// every load.
		MessageDialog.openInformation(null, "Debugger- Auto load", "Please restart the VEB to get debugger loaded(close and reopen the VeB)");
	}
	
	/**
	 * Acts only after the project copy was chosen (feature 1): it uninstalls that ui bundle, lists
	 * the install's ui jar, restores the remote command and resets the perspective.
	 */
	public void close(){
		
		if(getFeatureUsed() ==1) {
			stopActiveDebugger();
			List<String> debuggerBundlesName = new ArrayList<String>();
			//remove com.fennolio.debugger.jar string from this list
			debuggerBundlesName.add(findFileHavingSequence(this.vebpath_plugin,"com.fennolio.debugger.ui"));
			setDebuggerBundles(debuggerBundlesName );
			System.setProperty("CommandLine",remoteDebugCommand);
			loadDebuggerAndStart(vebpath);
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().resetPerspective();
		}
	}

	@Override
	public void vebProjectOpened(VeBProjectEvent event) {
		// Every project that opens runs the whole selection again.
		this.run();
	}

	@Override
	public void vebProjectClosed(VeBProjectEvent event) {
		this.close();
	}

}
