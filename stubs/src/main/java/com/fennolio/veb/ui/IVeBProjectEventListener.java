package com.fennolio.veb.ui;

/**
 * Stand-in for VeB's listener of project events, told on the UI thread.
 */
public interface IVeBProjectEventListener
{
	void vebProjectOpened(VeBProjectEvent event);

	void vebProjectClosed(VeBProjectEvent event);
}
