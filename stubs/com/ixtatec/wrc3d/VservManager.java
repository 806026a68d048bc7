/*
 * STAND-IN for the ad SDK (not rebuilt). It shows no ad: at the start it starts the game the way the
 * MIDlet expects, at the end it ends the MIDlet.
 */
package com.ixtatec.wrc3d;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager
{
	/** Set once the start "ad" is over; the MIDlet starts and pauses its game only after that. */
	public static boolean startMainApp = false;

	private final MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config)
	{
		this.midlet = midlet;
	}

	public void showAtStart()
	{
		WRC3D app = (WRC3D) midlet;
		app.constructorMainApp();
		startMainApp = true;
		app.startMainApp();
	}

	public void showAtEnd()
	{
		midlet.notifyDestroyed();
	}
}
