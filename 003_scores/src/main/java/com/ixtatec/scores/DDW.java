package com.ixtatec.scores;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DDW extends MIDlet{
	public static DDW instance;
	public static GameCanvas canvas;
	
	/**
	 * Builds the canvas itself and shows it as soon as the MIDlet is created.
	 */
	public DDW(){
        this(new GameCanvas());
	}
	
	public DDW(GameCanvas canvas){
		instance = this;
		DDW.canvas = canvas;
		
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	/**
	 * Lifecycle events are passed straight to the shared canvas.
	 */
	protected void pauseApp() {
		canvas.onPause();
	}
	protected void startApp() {
		canvas.onStart();
	}
	
    protected void destroyApp(boolean unconditional) {
    	canvas.onDestroy();
    }
}
