/*
 * Stand-in for VeB's listener of project events, told on the UI thread.
 */
package com.fennolio.veb.ui;

public interface IVeBProjectEventListener
{
	void vebProjectOpened(VeBProjectEvent event);

	void vebProjectClosed(VeBProjectEvent event);
}
