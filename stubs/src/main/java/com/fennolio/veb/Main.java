/*
 * Stand-in for VeB's launcher: starts Equinox with the bundles in target/platform, VeB's
 * stand-in and the plug-in (both folder bundles), and runs VeB's stand-in application.
 * The system property veb.root names the project's root; the arguments name the project folder.
 */
package com.fennolio.veb;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

public class Main
{
	public static void main(String[] args) throws Exception
	{
		run(System.getProperty("veb.root", "."), args);
		System.exit(0);
	}

	public static void run(String root, String[] args) throws Exception
	{
		String bundles = reference(new File(root, "target/classes")) + "," + reference(new File(root, "stubs/target/classes"));
		for (File file : new File(root, "target/platform").listFiles())
		{
			String name = file.getName();
			if (!name.equals("org.eclipse.osgi.jar"))
				bundles += "," + reference(file) + (name.matches("org\\.(apache\\.felix\\.scr|eclipse\\.equinox\\.(common|event))\\.jar") ? "@2:start"
						: name.equals("org.eclipse.core.runtime.jar") ? "@start" : "");
		}
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("osgi.bundles", bundles);
		properties.put("osgi.configuration.area", new File(root, "target/configuration").toURI().toString());
		properties.put("osgi.instance.area", new File(root, "target/workspace").toURI().toString());
		properties.put("osgi.clean", "true");
		properties.put("eclipse.application", "com.fennolio.veb.app");
		EclipseStarter.setInitialProperties(properties);
		EclipseStarter.run(args, null);
	}

	private static String reference(File bundle)
	{
		return "reference:" + bundle.getAbsoluteFile().toURI().normalize();
	}
}
