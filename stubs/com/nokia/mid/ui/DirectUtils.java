/*
 * Stand-in for the phone's Nokia UI API (not served by any registry): hands out a DirectGraphics
 * bound to a Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps each Graphics in a new DirectGraphics.
 */
public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(Graphics graphics)
	{
		return new DirectGraphics(graphics);
	}
}
