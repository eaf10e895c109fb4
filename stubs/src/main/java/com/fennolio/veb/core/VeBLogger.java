/*
 * Stand-in for VeB's log: writes what it is given to standard output.
 */
package com.fennolio.veb.core;

public class VeBLogger
{
	private static final VeBLogger logger = new VeBLogger();

	public static VeBLogger getInstance()
	{
		return logger;
	}

	public void log(String message)
	{
		System.out.print(message);
	}
}
