package com.fennolio.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennolio.veb.core.VeBCorePluginActivator;
import com.fennolio.veb.ui.VeBPluginActivator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;

/**
 * The jobs, from VeB's events in the running workbench; the Windows names are as DESIGN.md says.
 */
@RunWith(PlatformRunner.class)
public class DebugLoaderTest
{
	static final String DEBUGGER = "C:\\VeB\\Debugger", PLUGINS = "C:\\VeB\\plugins";
	static final String UI = "com.fennolio.debugger.ui.jar", CORE = "com.fennolio.debugger.jar";
	static final String REMOTE = " -jar ./plugins/com.fennolio.debugger.jar";
	static final File WINDOWS = new File(System.getenv("WINDOWS_LOG"));
	static final PrintStream OUT = System.out;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	VeBPluginActivator veb = VeBPluginActivator.getDefault();
	Display display = Display.getDefault();
	String project, dbg;
	ByteArrayOutputStream log = new ByteArrayOutputStream();
	List<String> dialogs = new ArrayList<String>();
	List<IStatus> errors = new ArrayList<IStatus>();
	ILogListener logListener = (status, plugin) -> errors.add(status);

	@BeforeClass
	public static void waitForStartup() throws Exception
	{
		for (int i = 0; i < 600 && Platform.getBundle(Activator.PLUGIN_ID).getState() != Bundle.ACTIVE; i++)
			Thread.sleep(100);
	}

	static boolean registered()
	{
		return VeBPluginActivator.getDefault().listeners.contains(DebugLoaderAction.getInstance());
	}

	@AfterClass
	public static void closeWorkbench()
	{
		Display.getDefault().syncExec(() -> PlatformUI.getWorkbench().close());
	}

	@Before
	public void clean() throws IOException
	{
		for (String folder : new String[] { DEBUGGER, DEBUGGER + "\\plugins", PLUGINS })
			for (File file : new File(folder).listFiles() == null ? new File[0] : new File(folder).listFiles())
				file.delete();
		WINDOWS.delete();
		project = tmp.getRoot() + "/";
		dbg = project + "A5Debugger";
		System.setOut(new PrintStream(log, true));
		Platform.addLogListener(logListener);
	}

	@After
	public void noErrors()
	{
		System.setOut(OUT);
		DebugLoaderAction.getInstance().stopActiveDebugger();
		Platform.removeLogListener(logListener);
		VeBCorePluginActivator.getDefault().activeProject = null;
		assertEquals("[]", errors.toString());
	}

	static void make(String folder, String... files) throws IOException
	{
		new File(folder).mkdirs();
		for (String file : files)
			new File(folder, file).createNewFile();
	}

	static void debugger(String folder) throws IOException
	{
		make(folder, "SymbolManager.dll", "msdia80.dll");
		make(folder + "\\plugins", UI, CORE);
	}

	/** VeB opens the project and the version check answers answer; restart dialogs are closed and counted. */
	void open(int answer) throws IOException
	{
		Files.writeString(Path.of(System.getenv("WSCRIPT_ANSWER")), "" + answer);
		event(() -> veb.open(project));
	}

	void event(Runnable event)
	{
		Runnable closer = () -> {
			for (Shell shell : display.getShells())
				if (shell.getData() instanceof MessageDialog) {
					dialogs.add(shell.getText());
					shell.close();
				}
		};
		display.syncExec(() -> display.timerExec(1000, closer));
		event.run();
		display.syncExec(() -> display.timerExec(-1, closer));
	}

	/** Installs and starts a bundle com.fennolio.debugger.ui, as the running debugger. */
	Bundle runningDebugger() throws Exception
	{
		File bundle = tmp.newFolder();
		make(bundle + "/META-INF", "MANIFEST.MF");
		Files.writeString(Path.of(bundle + "/META-INF/MANIFEST.MF"), "Bundle-ManifestVersion: 2\nBundle-SymbolicName: com.fennolio.debugger.ui\n");
		Bundle running = Activator.getDefault().getBundle_Context().installBundle("reference:" + bundle.toURI());
		running.start();
		return running;
	}

	static String windows() throws IOException
	{
		return WINDOWS.exists() ? Files.readString(WINDOWS.toPath()) : "";
	}

	static String tool(String name)
	{
		return new File("classes/tools", name).getAbsolutePath();
	}

	static List<String> bundles()
	{
		return DebugLoaderAction.getInstance().getDebuggerBundles();
	}

	@Test
	public void startupActivatesThePluginWhichListensUntilStopped() throws Exception
	{
		Bundle plugin = Platform.getBundle(Activator.PLUGIN_ID);
		assertEquals(Bundle.ACTIVE, plugin.getState());
		DebugLoaderAction action = DebugLoaderAction.getInstance();
		assertTrue(veb.listeners.contains(action));
		plugin.stop();
		assertFalse(veb.listeners.contains(action));
		plugin.start();
		assertTrue(registered());
	}

	@Test
	public void lookupTakesTheProjectsDebuggerElseVeBsElseLogsMissingFiles() throws Exception
	{
		make(dbg, "msdia80.dll");
		open(1);
		assertEquals("", windows());
		make(DEBUGGER, "msdia80.dll");
		open(1);
		assertEquals("", windows());
		assertTrue(log.toString().endsWith("Required Debugger Files Missing from Project\n"));
		debugger(DEBUGGER);
		open(1);
		assertTrue(System.getProperty("CommandLine").endsWith(" " + DEBUGGER + "\\plugins\\" + CORE));
		debugger(dbg);
		open(1);
		assertTrue(System.getProperty("CommandLine").endsWith(" " + dbg + "\\plugins\\" + CORE));
		assertEquals(2, dialogs.size());
	}

	@Test
	public void answer1LoadsTheProjectsDebuggerInPlaceOfTheRunningOne() throws Exception
	{
		debugger(dbg);
		Bundle running = runningDebugger();
		open(1);
		assertEquals("wscript.exe " + tool("Extract.vbs") + " " + dbg + "\\plugins\\" + UI + " C:\\VeB\\plugins\\" + UI
				+ "\ncmd /c start " + tool("installdynamic.bat") + " " + dbg + "\n", windows());
		assertEquals("java -agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:12000  -Djava.library.path=. -jar "
				+ dbg + "\\plugins\\" + CORE, System.getProperty("CommandLine"));
		assertEquals(Arrays.asList(UI), bundles());
		assertEquals(1, DebugLoaderAction.getInstance().getFeatureUsed());
		assertEquals(Bundle.UNINSTALLED, running.getState());
		assertEquals(Arrays.asList("Debugger- Auto load"), dialogs);
	}

	@Test
	public void answers2And3UpdateOrInstallVeBsDebuggerAnswer0ChangesNothing() throws Exception
	{
		debugger(dbg);
		make(project, "A5Debugger\\install.bat");
		make(PLUGINS, "com.fennolio.debugger.ui_1.0.jar", "org.eclipse.cdt.dsf_1.0.jar", "org.eclipse.cdt.dsf.gdb_1.0.jar");
		Bundle running = runningDebugger();
		open(2);
		assertTrue(windows(), windows().endsWith("\ncmd /c start cmd /c " + dbg + "\\install.bat /i /usb3 C:\\VeB\n"));
		assertEquals(Arrays.asList("com.fennolio.debugger.ui_1.0.jar"), bundles());
		assertTrue(System.getProperty("CommandLine").endsWith(REMOTE));
		assertEquals(2, DebugLoaderAction.getInstance().getFeatureUsed());
		assertEquals(Bundle.UNINSTALLED, running.getState());
		make(project, "A5Debugger\\update.bat");
		open(3);
		assertTrue(windows().endsWith("\ncmd /c start cmd /c " + dbg + "\\update.bat /f /usb3 C:\\VeB\n"));
		List<String> installed = Arrays.asList(null, null, null, null, "org.eclipse.cdt.dsf_1.0.jar", "org.eclipse.cdt.dsf.gdb_1.0.jar", null, null,
				"com.fennolio.debugger.ui_1.0.jar");
		assertEquals(installed, bundles());
		assertEquals(3, DebugLoaderAction.getInstance().getFeatureUsed());
		WINDOWS.delete();
		System.setProperty("CommandLine", "");
		open(0);
		assertFalse(windows().contains("cmd"));
		assertEquals(installed, bundles());
		assertEquals("", System.getProperty("CommandLine"));
		assertEquals(3, DebugLoaderAction.getInstance().getFeatureUsed());
		assertEquals(2, dialogs.size());
	}

	@Test
	public void closeGoesBackToVeBsDebuggerOnlyAfterTheProjectsWasLoaded() throws Exception
	{
		debugger(dbg);
		make(project, "A5Debugger\\update.bat");
		make(PLUGINS, UI);
		open(1);
		Bundle running = runningDebugger();
		event(veb::close);
		assertEquals(Bundle.UNINSTALLED, running.getState());
		assertEquals(Arrays.asList(UI), bundles());
		assertTrue(System.getProperty("CommandLine").endsWith(REMOTE));
		assertEquals(2, dialogs.size());
		open(2);
		running = runningDebugger();
		System.setProperty("CommandLine", "");
		event(veb::close);
		assertEquals(Bundle.ACTIVE, running.getState());
		assertEquals("", System.getProperty("CommandLine"));
		assertEquals(3, dialogs.size());
	}
}
