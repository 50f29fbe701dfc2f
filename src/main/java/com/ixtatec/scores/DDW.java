/*
 * Starts the app with a GameScreen as the current display and passes pause, start and destroy
 * lifecycle calls to that screen. Static fields expose the MIDlet and the screen.
 */
package com.ixtatec.scores;

import com.ixtatec.ddw.GameScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DDW extends MIDlet{
	public static DDW instance;
	public static GameScreen canvas;
	
	public DDW(){
        this(new GameScreen());
	}
	
	public DDW(GameScreen canvas){
		instance = this;
		DDW.canvas = canvas;
		
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	protected void pauseApp() {
		canvas.pause();
	}
	protected void startApp() {
		canvas.onStart();
	}
	
    protected void destroyApp(boolean unconditional) {
    	canvas.stopGame();
    }
}
