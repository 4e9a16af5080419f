/*
 * Stand-in for the phone's Nokia UI API (not served by any registry): the tone player is a device,
 * so this plays no audio. It keeps the state the game reads: 0 while playing, 1 when stopped.
 */
package com.nokia.mid.sound;

public class Sound
{
	private static final int PLAYING = 0;
	private static final int STOPPED = 1;

	private int state = STOPPED;

	public Sound(byte[] data, int type)
	{
	}

	public void init(byte[] data, int type)
	{
		state = STOPPED;
	}

	/**
	 * The loop count is ignored and the state stays 0 until stop, unlike the Nokia Sound, which
	 * stops by itself after its loops.
	 */
	public void play(int loops)
	{
		state = PLAYING;
	}

	public void stop()
	{
		state = STOPPED;
	}

	public int getState()
	{
		return state;
	}
}
