/*
 * MIDlet entry point: it creates the single MainCanvas, shows it, and forwards the platform's
 * pause and start calls to the canvas's hide and show notifications.
 */
package iec.octopusblast;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

//最上层的MIDlet类......
public class GameMID extends MIDlet
{
	public static GameMID instance;
	/**
	 * Set once in the constructor; Block and WhaleAnimation reach the level through it.
	 */
	public static MainCanvas canvas;
	private Display display;
	
	public GameMID()
	{
		instance = this;
		display = Display.getDisplay(this);
        canvas = new MainCanvas(false);
		display.setCurrent(canvas);
	}
	
	
	protected void destroyApp(boolean flag)
	{	
	}
	
	protected void pauseApp()
	{
		canvas.hideNotify();
	}
	
	protected void startApp() 
	{ 
		canvas.showNotify();
	}
}
