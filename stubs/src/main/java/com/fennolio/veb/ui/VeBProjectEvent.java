package com.fennolio.veb.ui;

/**
 * Stand-in for VeB's project event: a project was opened or closed.
 */
public class VeBProjectEvent
{
}
