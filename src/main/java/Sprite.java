/*
 * Represents a game character: its stats, position, facing and sprite frames, read in the
 * constructor from key=value text in a resource pack. The world view steps map and screen
 * coordinates with move or screenMove, sets facing with setDir or setKeyDir, and calls draw each
 * frame. The battle view uses drawFight, with vibra for shaking and act for a temporary attack
 * image. drawTime is the animation clock shared by these paths, and several methods reset it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite{

	String name;
	int level, exp, money;
	int hp, maxHp, mp, maxMp;
	int attack, defend;
	int ID;
	int py;
	boolean isTP;
	String fightImgName;
	
	boolean active;
	boolean show;
	/**
	 * Any other value is drawn on the left, using the right-facing frame row.
	 */
	int type;  //ROLE is drawn on the right side of the fight screen
	
	public static final byte ROLE = 1;
	public static final byte SCREEN_MOVE = 101;
	public static final byte MAP_MOVE = 102;
	
	int width;
	int height;
	int maxDir;
	int dirFrame;
	int stepSize;
	public boolean isAuto;

	int donotFindTimes;
	String imageName;
	String scriptFile;
	String fightFinishScriptFile;
	int x;
	int y;
	int mapx;
	int mapy;
	int currentStep;
	/**
	 * One of DOWN=1, LEFT=2, UP=3, RIGHT=4; it selects row (currentDir-1)*dirFrame in frame.
	 */
	byte currentDir;

	/**
	 * Rows of dirFrame frames each, ordered by direction value, so DOWN is row 0 and RIGHT is row
	 * 3*dirFrame.
	 */
	Image []frame;
	int footX;
	int footY;
	int footWidth;
	int footHeight;
	/**
	 * Advanced by Game.interval while drawing; act and emoticons reset it to 0.
	 */
	long drawTime;
	/**
	 * Map position at the previous draw, used to tell whether the sprite moved.
	 */
	int tmpX;
	int tmpY;
	int vibraValue;
	int arrowOffsetY;
	Image bgImg;
	int bgOffX,bgOffY;
	int currentFrame;

	int emoticonsId;
	Image[]emoticonsImg;
	boolean isEmoticons;
	
	boolean isAct;
	int actTime;
	Image actImg;
	
	public static int FIGHT_LEFT_X = 20;
	public static int FIGHT_RIGHT_X = 130;
	public static int FIGHT_Y = 100;
	
	public final static byte UP = 3;
	public final static byte DOWN = 1;
	public final static byte LEFT = 2;
	public final static byte RIGHT = 4;

	private String iniText;

	public Sprite(String filename, int id) {
		Pack pack;
		// Prefers sPack when it exists and holds the file, otherwise cPack.
		if(Game.sPack==null)pack=Game.cPack;
		else if(Game.sPack.getIndex(filename)>=0)pack=Game.sPack;
		else pack=Game.cPack;

		int byteCount = pack.getIndex(filename);
		iniText =pack.loadString(byteCount);
		this.ID=id;
		py=getInt(iniText,"PY",0);
		name=getString(iniText,"NM","X");
		level=getInt(iniText,"LV",1);
		exp=getInt(iniText,"E",10);
		money=getInt(iniText,"MO",10);
		hp=getInt(iniText,"HP",10);
		maxHp=getInt(iniText,"XP",10);
		mp=getInt(iniText,"MP",10);
		maxMp=getInt(iniText,"XM",10);
		attack=getInt(iniText,"AK",10);
		defend=getInt(iniText,"DF",10);
		width=getInt(iniText,"WI",24);
		height=getInt(iniText,"HE",24);
		maxDir=getInt(iniText,"XR",1);
		dirFrame=getInt(iniText,"RF",1);
		stepSize=getInt(iniText,"SZ",4);
		isAuto=getBoolean(iniText,"IA",false);
		// The trailing comma closes the fourth field, so "2,20,20,6" splits into footX 2, footY
		// 20, footWidth 20, footHeight 6.
		String footRect=getString(iniText, "FR", "0,0,0,0")+",";
		
		imageName=getString(iniText, "IM", "");
		fightImgName=getString(iniText, "FI", "");
		
		scriptFile=getString(iniText, "SF", "");
		
		isTP=getBoolean(iniText,"TP",true);
		footX=Game.toInt(Game.getField(footRect,1,","));
		footY=Game.toInt(Game.getField(footRect, 2, ","));
		footWidth=Game.toInt(Game.getField(footRect, 3, ","));
		footHeight=Game.toInt(Game.getField(footRect, 4, ","));
		frame=Game.loadSpriteTiles(pack,imageName,0,width, height);
		// The text is only needed while parsing, so it is dropped once every field is set.
		iniText=null;
		System.gc();
		init();
	}

	public void init() {
		y=0;
		x=0;
		mapy=0;
		mapx=0;
		currentDir=DOWN;
		show=true;
		active=true;
	}

	public void drawFight(Graphics g,int offX, int offY) {
		if(drawTime>10000)drawTime=0;
		drawTime+=Game.interval;
		g.setColor(0);
		// Odd amplitudes flip sign, so vibra(3) draws at offsets -3, +2, -1, then 0.
		if(vibraValue%2==1)vibraValue=-vibraValue;
		
		if (type == ROLE) {
			g.fillArc(FIGHT_RIGHT_X+offX+vibraValue+footX-2, FIGHT_Y+offY+footY,footWidth, footHeight-2, 0,360);
			// DOWN*dirFrame is the start of the LEFT row, so the role on the right faces left.
			int lf = DOWN*dirFrame+currentStep;

			if (lf >= frame.length) 
				lf = frame.length - 1;
			
			// The act image replaces the frame until drawTime reaches actTime, which act resets to
			// 0.
			if(drawTime<actTime&&isAct) 
				Game.drawImage(g, actImg, FIGHT_RIGHT_X+offX+vibraValue, FIGHT_Y+offY);
			else Game.drawImage(g, frame[lf], FIGHT_RIGHT_X+offX+vibraValue, FIGHT_Y+offY+getRound(1,offX));
		} else {
			// UP*dirFrame is the start of the RIGHT row, so this side faces right.
			int rf = UP*dirFrame +currentStep;
			
			if (rf >= frame.length) 
				rf = frame.length - 1;
			
			// Frames taller than 30 are raised by half the excess, and the shadow by a quarter; a
			// 50-pixel frame rises 10 and its shadow 3.
			g.fillArc(FIGHT_LEFT_X+offX+vibraValue+footX,FIGHT_Y+offY+footY+2-((frame[rf].getHeight()-30)/4), footWidth,footHeight-2, 0, 360);
			Game.drawImage(g, frame[rf],FIGHT_LEFT_X+offX+vibraValue,FIGHT_Y+offY+getRound(0,offX)-(frame[rf].getHeight()-30)/2);
		}
		
		if((Math.abs(vibraValue)>0)){
			vibraValue=Math.abs(vibraValue);
			vibraValue--;
		}	
	}
	
	/**
	 * The parameter type hides the field; 1 picks the right-side formula. The result is a vertical
	 * offset derived from the horizontal offset.
	 */
	private int getRound(int type,int offset){
		if (type == 1) {
			if ((FIGHT_RIGHT_X+offset) > iApp.gameWidth/2) {
				return offset/4;
			} else {
				return offset/4+(((iApp.gameWidth-FIGHT_RIGHT_X+offset)/4));
			}
		} else {
			if ((FIGHT_LEFT_X+offset) > iApp.gameWidth/2) {
				return -offset/5+(((iApp.gameWidth-FIGHT_LEFT_X-offset)/4));
			} else {
				return -offset/5;
			}
		}
	}

	public void vibra(int v) {
		// A new shake starts only after the previous one has died down to 0.
		if (vibraValue <= 0)
			vibraValue = v;
	}
	
	public void drawFight(Graphics g) {
		drawFight(g,0,0);
	}

	public void dontFind(){
		// draw increments this counter, so it counts draws since the last reset.
		donotFindTimes=0;
	}
	public void draw(Graphics g, int mx, int my) {
		donotFindTimes++;
		if(drawTime>99999999)drawTime=0;
		// drawTime only advances while the map position changes, which freezes the step bob when
		// standing still.
		if(tmpX!=mapx||tmpY!=mapy)drawTime+=Game.interval;
		int fx=mapx+mx+footX;
		int fy=mapy+my+footY;
		
		g.fillArc(fx,(fy+2), footWidth, footHeight-2, 0, 360);
		
		currentFrame=(currentDir-1)*dirFrame+currentStep;
		if (currentFrame >= frame.length) 
			currentFrame = frame.length - 1;
		int offY=0;
		// Only four-direction, single-frame sheets bob, alternating 0 and 1 pixels by drawTime
		// parity while Game.state is 11.
		if(active&&maxDir==4&&dirFrame==1){
			if(Game.state==11)
				offY=((int)drawTime%2);
		}
		Game.drawImage(g, frame[currentFrame],mapx + mx ,mapy + my-offY);
		tmpX=mapx;
		tmpY=mapy;
	}

	/**
	 * Direction 1 moves y and mapy down by stepSize, 2 moves x and mapx up,
	 * 3 moves y and mapy up, 4 moves x and mapx down.
	 */
	public void screenMove(int direction,int rangeMinX,int rangeMinY,int rangeMaxX,int rangeMaxY) {
		switch(direction){
		case 1:
			if (y > rangeMinY) {
				y -= stepSize;
				move(direction);
			}
			break;
		case 2:
			if (x < rangeMaxX) {
				x += stepSize;
				move(direction);
			}
			break;
		case 3:
			if (y < rangeMaxY) {
				y += stepSize;
				move(direction);
			}
			break;
		case 4:
			if (x > rangeMinX) {
				x -= stepSize;
				move(direction);
			}
			break;
		}
	}
	
	/**
	 * Direction 1 lowers mapy, 2 raises mapx, 3 raises mapy, 4 lowers mapx.
	 */
	public void move(int direction) {
		// The step frame advances only on even drawTime and wraps at dirFrame.
		if(drawTime%2==0)
			currentStep++;
		if (currentStep >= dirFrame)
			currentStep = 0;
		
		switch(direction){
		case 1:
			mapy-=stepSize;
			break;
		case 2:
			mapx+=stepSize;
			break;
		case 3:
			mapy+=stepSize;
			break;
		case 4:
			mapx-=stepSize;
			break;
		}
	}

	public boolean collision(int cx, int cy) {
		if(show){
			// Bounds are inclusive: mapx 10, footX 4, footWidth 16 accept cx from 14 to 30. Hidden
			// sprites never collide.
			if ((cx >= mapx + footX) && (cy >= mapy + footY) && (cx <= mapx	+ footX + footWidth) && (cy <= mapy + footY + footHeight)) 
				return true;
		}
		return false;
	}

	public void setDir(int key) {
		// Values outside 1 to 4 leave currentDir unchanged.
		switch(key){
		case UP:
			this.currentDir=UP;
			break;
		case LEFT:
			this.currentDir=LEFT;
			break;
		case DOWN:
			this.currentDir=DOWN;
			break;
		case RIGHT:
			this.currentDir=RIGHT;
			break;
		}
	}
	
	public void setKeyDir(int key) {
		// Sets the opposite of the given direction, for example UP gives DOWN.
		switch(key){
		case UP:
			this.currentDir=DOWN;
			break;
		case LEFT:
			this.currentDir=RIGHT;
			break;
		case DOWN:
			this.currentDir=UP;
			break;
		case RIGHT:
			this.currentDir=LEFT;
			break;
		}
	}

	/**
	 * The first occurrence of ItemName at the start of a line is matched. The value runs from the
	 * next '=' up to '\r' or the end of the text.
	 */
	public static String findData(String ins, String ItemName) {
		String data = null;
		int indexof, bb = 0;
		indexof = ins.indexOf(ItemName);
		// Skips matches that do not follow a line break; indexOf returns -1 once none remain,
		// which ends the loop.
		while (indexof > 0 && ins.charAt(indexof - 1) != '\r' && ins.charAt(indexof - 1) != '\n')
			indexof = ins.indexOf(ItemName, indexof + 1);
		if (indexof >= 0) {
			for (int j = indexof; j < (ins.length()); j++) {
				if (ins.charAt(j) == '=') {
					bb = j + 1;
					break;
				}
			}
			if (bb == 0) {
				return null;
			}
			int ee = ins.length();
			for (int j = bb; j < (ins.length()); j++) {
				if (ins.charAt(j) == '\r') {
					ee = j;
					break;
				}
			}
			data = new String(ins.substring(bb, ee));
		} else {
			return null;
		}
		return data;
	}

	public static int getInt(String ins, String ItemName, int DefualtValue) {
		int value = 0;
		String v = findData(ins, ItemName);
		// Missing or blank values give the default; "LV=" gives 1.
		if(v==null||v.trim().compareTo("")==0) {
			value = DefualtValue;
		} else {
			value = Game.toInt(v);
		}
		return value;
	}

	public static String getString(String ins, String ItemName, String DefualtValue) {
		String value = null;
		value = findData(ins, ItemName);
		// A missing key with a blank default returns null, so IM, FI and SF are null when absent.
		if (value == null) {
			value = DefualtValue;
			if(value.trim().length()<=0)
				return null;
		}
		return value.trim();
	}

	public void freeAct() {
		actImg = null;
		isAct = false;
		System.gc();
	}

	public void act(int id, int times) {
		
		// Only id 0 loads an image and restarts drawTime, but isAct is set for every id.
		switch (id) {
		case 0:
			actImg = Game.sPack == null ? null : Game.sPack.loadImage(fightImgName);
			// Falls back to cPack when sPack is absent or lacks the image.
			if(actImg==null)actImg=Game.cPack.loadImage(fightImgName);
			actTime = times;
			drawTime = 0;
			break;
		}
		isAct = true;
	}

	public static boolean getBoolean(String ins, String ItemName, boolean DefualtValue) {
		boolean value=true;
		String v=null;
		v = findData(ins, ItemName);
		if (v==null) {
			value = DefualtValue;
		} else if(v.trim().toUpperCase().compareTo("FALSE")==0) {
			value=false;
		}
		return value;
	}

	public void emoticons(int i){
		this.emoticonsId=i;
		drawTime=0;
		isEmoticons=true;
	
	}
}
