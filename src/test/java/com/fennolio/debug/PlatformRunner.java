package com.fennolio.debug;

import com.fennolio.veb.Main;

import java.io.File;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * Runs a test class inside the real platform: VeB's stand-in application with the plug-in,
 * started as the program starts, and the test classes installed as a bundle beside it.
 */
public class PlatformRunner extends BlockJUnit4ClassRunner
{
	private static Thread platform;

	public PlatformRunner(Class<?> test) throws Exception
	{
		super(start(test.getName()));
	}

	private static Class<?> start(String test) throws Exception
	{
		System.setProperty("osgi.parentClassloader", "app");
		System.setProperty("org.osgi.framework.bootdelegation", "org.junit.*,org.hamcrest.*");
		platform = new Thread(() -> {
			try {
				Main.run("..", new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		platform.start();
		for (int i = 0; i < 600 && !EclipseStarter.isRunning(); i++)
			Thread.sleep(100);
		return EclipseStarter.getSystemBundleContext().installBundle("reference:" + new File("test-classes").toURI()).loadClass(test);
	}

	@Override
	public void run(RunNotifier notifier)
	{
		super.run(notifier);
		try {
			platform.join();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
