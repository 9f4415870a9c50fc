/*
 * MIDlet entry point. The constructor stores the single instance, creates the GameCanvas and gets
 * the Display. startApp shows the canvas, and static helpers read app properties, show alerts and
 * quit.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class iApp extends MIDlet {
	public static GameCanvas game;
	public static Display display;
	public static iApp instance;
	public static int width,height;
	public static int screenWidth,screenHeight;

	/**
	 * The screen and game area are fixed at 176 by 224. AnimatedActor.computeShadowOffset reads screenWidth.
	 */
	public iApp(){
		instance=this;
		game = new GameCanvas();
		width=176;
		screenWidth=176;
		height=224;
		screenHeight = 224;
		display = Display.getDisplay(this);
	}
	
	public void startApp() throws MIDletStateChangeException {
		display.setCurrent(game);
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {
		// Music is stopped only when a canvas was created.
		if(game!=null)
			GameCanvas.stopMusic();
	}

	public static String getAP(String key){
		return instance.getAppProperty(key);
	}
	
	/**
	 * 警告画面，标题title,内容alertText,图片icon,警告类型AlertType(这应是一个AlertType静态常亮)
	 * */
	public static void showAlert(String title,String alertText,Image icon,AlertType alertType){

		// With a single argument, Display returns to the previous screen once the alert is
		// dismissed.
		display.setCurrent(new Alert(title,alertText,icon,alertType));
	}
	
	public static void quit(){
		instance.destroyApp(true);
		instance.notifyDestroyed();
		// After this, getAP and quit throw NullPointerException because instance is null.
		instance=null;
	
	}
}
