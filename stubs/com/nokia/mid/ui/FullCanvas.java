/*
 * Stand-in for the phone's Nokia UI API (not served by any registry): the full-screen Canvas.
 * MIDP 2.0's full-screen mode gives the whole screen to the game; MicroEmulator hands the soft
 * keys to keyPressed as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas switched to full-screen mode when constructed.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
