/*
 * Stand-in for the phone's Nokia UI API (not served by any registry): draws an image mirrored or
 * flipped through MIDP 2.0's drawRegion with the Sprite transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Built here as a class with a package-private constructor, whereas the Nokia UI API declares
 * DirectGraphics as an interface obtained from DirectUtils.
 */
public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation)
	{
		int transform = Sprite.TRANS_NONE;
		// Only a manipulation of exactly one flip is mapped here. Both flips together, or the
		// Nokia rotations, draw the image unturned in this stub, where the Nokia API applies them.
		if (manipulation == FLIP_HORIZONTAL)
			transform = Sprite.TRANS_MIRROR;
		else if (manipulation == FLIP_VERTICAL)
			transform = Sprite.TRANS_MIRROR_ROT180;
		// drawRegion takes no anchor 0, which means top left as in drawImage.
		if (anchor == 0)
			anchor = Graphics.TOP | Graphics.LEFT;
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}
}
