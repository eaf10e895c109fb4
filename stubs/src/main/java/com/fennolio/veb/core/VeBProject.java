/*
 * Stand-in for a VeB project: a folder.
 */
package com.fennolio.veb.core;

import java.io.File;

public class VeBProject
{
	private final String path;

	public VeBProject(String folder)
	{
		path = new File(folder).getAbsolutePath() + File.separator;
	}

	/** The project's folder, ending in a separator as VeB gives it. */
	public String getPath()
	{
		return path;
	}
}
