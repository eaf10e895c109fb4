/*
 * Tests the debug loader inside the running workbench, which PlatformRunner starts, by firing
 * VeB's project open and close events and checking what follows. Each test lays out empty debugger
 * files under fixed Windows folders and a temporary project, and writes the answer that the
 * version check reads. It then compares the text in the WINDOWS_LOG file, the CommandLine system
 * property, the loader's bundle list and feature number, and the titles of the dialogs that were
 * closed. clean must run before each test to reset folders and capture standard output, and
 * noErrors restores output and fails if the platform logged any status.
 */
package com.fennolio.debug;

import static org.junit.Assert.*;

import com.fennolio.veb.core.VeBCorePluginActivator;
import com.fennolio.veb.ui.VeBPluginActivator;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import org.eclipse.core.runtime.*;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;

/** The jobs, from VeB's events in the running workbench, with Windows' path names as the README gives them. */
@RunWith(PlatformRunner.class)
public class DebugLoaderTest
{
	/**
	 * REMOTE is the tail the command line takes in the tests where VeB's installed debugger is
	 * used instead of the project's.
	 */
	static final String DEBUGGER = "C:\\VeB\\Debugger", PLUGINS = "C:\\VeB\\plugins", UI = "com.fennolio.debugger.ui.jar",
			VEB_UI = "com.fennolio.debugger.ui_1.0.jar", CORE = "com.fennolio.debugger.jar", REMOTE = " -jar ./plugins/com.fennolio.debugger.jar";
	/**
	 * WINDOWS_LOG must be set, or the class cannot initialise.
	 */
	static final File WINDOWS = new File(System.getenv("WINDOWS_LOG"));
	/**
	 * Kept so noErrors can undo the redirect that clean makes.
	 */
	static final PrintStream OUT = System.out;
	/**
	 * Read once before any test runs, so the first test sees the state reached by startup alone.
	 */
	static int stateAfterStartup;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	VeBPluginActivator veb = VeBPluginActivator.getDefault();
	Display display = Display.getDefault();
	String project, dbg;
	ByteArrayOutputStream log = new ByteArrayOutputStream();
	List<String> dialogs = new ArrayList<String>();
	List<IStatus> errors = new ArrayList<IStatus>();
	/**
	 * Added in clean and removed in noErrors, so errors holds only statuses logged during one
	 * test.
	 */
	ILogListener logListener = (status, plugin) -> errors.add(status);

	@BeforeClass
	public static void waitForEarlyStartup() throws Exception
	{
		// Waits at most 600 × 100 ms, or 60 s, and records the state even when the wait runs out,
		// so the test reports it.
		for (int i = 0; i < 600 && Platform.getBundle(Activator.PLUGIN_ID).getState() != Bundle.ACTIVE; i++)
			Thread.sleep(100);
		stateAfterStartup = Platform.getBundle(Activator.PLUGIN_ID).getState();
	}

	@AfterClass
	public static void closeWorkbench()
	{
		// Ends the workbench loop, which lets the platform thread that PlatformRunner joins
		// finish.
		Display.getDefault().syncExec(() -> PlatformUI.getWorkbench().close());
	}

	@Before
	public void clean()
	{
		for (File folder : new File[] { new File(DEBUGGER), new File(DEBUGGER + "\\plugins"), new File(PLUGINS) }) {
			for (File file : folder.exists() ? folder.listFiles() : new File[0])
				file.delete();
			folder.delete();
		}
		// PLUGINS is recreated empty so that make and the loader find an existing folder.
		new File(PLUGINS).mkdir();
		// Deleted so that windows() returns only what this test caused.
		WINDOWS.delete();
		project = tmp.getRoot() + "/";
		dbg = project + "A5Debugger";
		// Autoflush puts each write into log at once, ready to compare.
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
		// Comparing the text form puts the logged statuses in the failure message.
		assertEquals("[]", errors.toString());
	}

	static void make(String folder, String... files) throws IOException
	{
		new File(folder).mkdirs();
		// createNewFile leaves an existing file unchanged, so calling make twice on one folder is
		// harmless.
		for (String file : files)
			new File(folder, file).createNewFile();
	}

	static void debugger(String folder) throws IOException
	{
		make(folder, "SymbolManager.dll", "msdia80.dll");
		make(folder + "\\plugins", UI, CORE);
	}

	/** VeB opens the project and the version check answers answer. */
	void open(int answer) throws IOException
	{
		Files.writeString(new File(System.getenv("WSCRIPT_ANSWER")).toPath(), "" + answer);
		event(() -> veb.open(project));
	}

	/** Runs VeB's event; a restart dialog is counted and closed. */
	void event(Runnable event)
	{
		// ArrayList.add always returns true, so every message dialog found is recorded and closed.
		Runnable closer = () -> {
			for (Shell shell : display.getShells())
				if (shell.getData() instanceof MessageDialog && dialogs.add(shell.getText()))
					shell.close();
		};
		// The closer runs on the UI thread 1000 ms later and closes a dialog that would otherwise
		// block the listener call that VeB makes with syncExec.
		display.syncExec(() -> display.timerExec(1000, closer));
		event.run();
		// A negative time cancels the timer if it has not fired yet.
		display.syncExec(() -> display.timerExec(-1, closer));
	}

	/** A running bundle com.fennolio.debugger.ui, as VeB's debugger. */
	Bundle runningDebugger() throws Exception
	{
		File bundle = tmp.newFolder();
		make(bundle + "/META-INF");
		// The manifest carries only the symbolic name the loader looks for.
		Files.writeString(new File(bundle, "META-INF/MANIFEST.MF").toPath(), "Bundle-ManifestVersion: 2\nBundle-SymbolicName: com.fennolio.debugger.ui\n");
		Bundle running = Activator.getDefault().getBundle_Context().installBundle("reference:" + bundle.toURI());
		running.start();
		return running;
	}

	static String windows() throws IOException
	{
		// Returns an empty string when nothing was written, so it can be joined with log.
		return WINDOWS.exists() ? Files.readString(WINDOWS.toPath()) : "";
	}

	static String commandLine()
	{
		return System.getProperty("CommandLine");
	}

	@Test
	public void startupActivatesThePluginWhichListensUntilStopped() throws Exception
	{
		assertEquals(Bundle.ACTIVE, stateAfterStartup);
		Bundle plugin = Platform.getBundle(Activator.PLUGIN_ID);
		DebugLoaderAction listener = DebugLoaderAction.getInstance();
		assertTrue(veb.listeners.contains(listener));
		// Stopping the bundle must remove the listener, and starting it must register the instance
		// again.
		plugin.stop();
		assertFalse(veb.listeners.contains(listener));
		plugin.start();
		assertTrue(veb.listeners.contains(DebugLoaderAction.getInstance()));
	}

	@Test
	public void lookupTakesTheProjectsDebuggerElseVeBsElseLogsMissingFiles() throws Exception
	{
		// Only msdia80.dll in the project logs nothing, only msdia80.dll in DEBUGGER logs the
		// missing-files message, a full DEBUGGER is used, and a full project folder is then
		// preferred.
		make(dbg, "msdia80.dll");
		open(1);
		assertEquals("", windows() + log);
		make(DEBUGGER, "msdia80.dll");
		open(1);
		assertEquals("Required Debugger Files Missing from Project\n", windows() + log);
		debugger(DEBUGGER);
		open(1);
		assertTrue(commandLine().endsWith(" " + DEBUGGER + "\\plugins\\" + CORE));
		debugger(dbg);
		open(1);
		assertTrue(commandLine().endsWith(" " + dbg + "\\plugins\\" + CORE));
		assertEquals(2, dialogs.size());
	}

	@Test
	public void answer1LoadsTheProjectsDebuggerInPlaceOfTheRunningOne() throws Exception
	{
		debugger(dbg);
		make(PLUGINS, VEB_UI);
		Bundle running = runningDebugger();
		open(1);
		// Resolved from the working directory, as the loader's path to its scripts is.
		String tools = new File("classes/tools").getAbsolutePath();
		assertEquals("wscript.exe " + tools + "/Extract.vbs " + dbg + "\\plugins\\" + UI + " C:\\VeB\\plugins\\" + VEB_UI
				+ "\ncmd /c start " + tools + "/installdynamic.bat " + dbg + "\n", windows());
		assertEquals("java -agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:12000  -Djava.library.path=. -jar "
				+ dbg + "\\plugins\\" + CORE, commandLine());
		assertEquals(Arrays.asList(UI), DebugLoaderAction.getInstance().getDebuggerBundles());
		assertEquals(1, DebugLoaderAction.getInstance().getFeatureUsed());
		assertEquals(Bundle.UNINSTALLED, running.getState());
		assertEquals(Arrays.asList("Debugger- Auto load"), dialogs);
	}

	@Test
	public void answers2And3UpdateOrInstallVeBsDebuggerAnswer0ChangesNothing() throws Exception
	{
		debugger(dbg);
		make(project, "A5Debugger\\install.bat");
		make(PLUGINS, VEB_UI, "org.eclipse.cdt.dsf_1.0.jar", "org.eclipse.cdt.dsf.gdb_1.0.jar");
		Bundle running = runningDebugger();
		open(2);
		assertTrue(windows().endsWith("\ncmd /c start /wait cmd /c " + dbg + "\\install.bat /i /usb3 C:\\VeB\n"));
		assertEquals(Arrays.asList(VEB_UI), DebugLoaderAction.getInstance().getDebuggerBundles());
		assertTrue(commandLine().endsWith(REMOTE));
		assertEquals(2, DebugLoaderAction.getInstance().getFeatureUsed());
		assertEquals(Bundle.UNINSTALLED, running.getState());
		make(project, "A5Debugger\\update.bat");
		open(3);
		assertTrue(windows().endsWith("\ncmd /c start /wait cmd /c " + dbg + "\\update.bat /f /usb3 C:\\VeB\n"));
		// Compared position by position, nulls included, with the list the loader keeps after
		// answer 3.
		List<String> installed = Arrays.asList(null, null, null, null, "org.eclipse.cdt.dsf_1.0.jar", "org.eclipse.cdt.dsf.gdb_1.0.jar",
				null, null, VEB_UI);
		assertEquals(installed, DebugLoaderAction.getInstance().getDebuggerBundles());
		assertEquals(3, DebugLoaderAction.getInstance().getFeatureUsed());
		WINDOWS.delete();
		// Both outputs are reset so that open(0) can be shown to write nothing.
		System.setProperty("CommandLine", "");
		open(0);
		assertFalse(windows().contains("cmd"));
		assertEquals(installed, DebugLoaderAction.getInstance().getDebuggerBundles());
		assertEquals("", commandLine());
		assertEquals(3, DebugLoaderAction.getInstance().getFeatureUsed());
		// Three opens gave two dialogs in total.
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
		// Closing after the project's debugger was loaded removes the running bundle and brings
		// back VeB's plug-in jar and the REMOTE command.
		event(veb::close);
		assertEquals(Bundle.UNINSTALLED, running.getState());
		assertEquals(Arrays.asList(UI), DebugLoaderAction.getInstance().getDebuggerBundles());
		assertTrue(commandLine().endsWith(REMOTE));
		assertEquals(2, dialogs.size());
		open(2);
		running = runningDebugger();
		System.setProperty("CommandLine", "");
		event(veb::close);
		// After answer 2 the project's debugger was never loaded, so closing leaves the running
		// bundle and the command line as they were.
		assertEquals(Bundle.ACTIVE, running.getState());
		assertEquals("", commandLine());
		assertEquals(3, dialogs.size());
	}
}
