/*
 * Stand-in for VeB's project event: a project was opened or closed.
 */
package com.fennolio.veb.ui;

public class VeBProjectEvent
{
}
