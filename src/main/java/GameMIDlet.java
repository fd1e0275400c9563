import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {

    public static GameMIDlet instance;
    public static Display display;

    public GameCanvas canvas;

    public static int startCount = 0;

    /**
     * The static startCount makes only the first start build a BattleCanvas and call start2; later
     * starts, such as after a pause, only put the existing canvas back on the display.
     */
    public void startApp() throws MIDletStateChangeException {
    	if (startCount == 0){
    		new BattleCanvas(this, 0).start2();
    		startCount++;
    	}else{
    		showCanvas();
    	}
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }


    /**
     * This sets the static instance and display, which showCanvas and the exit menu item read.
     */
    public void initialize(){
        instance = this;
        this.canvas = new GameCanvas();
        display = Display.getDisplay(this);
    }

    public void showCanvas() throws MIDletStateChangeException {
        display.setCurrent(this.canvas);
    }


    public void reinit() {
        initialize();
    }

    public  void resumeCanvas() {
        try {
            showCanvas();
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }
}
