import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedActor
{
    /**
     * Builds an actor from the config entry named s. The entry comes from the map pack when that
     * pack is loaded and holds s, otherwise from the common pack. s must exist in the chosen pack,
     * because getStringAt is handed the index unchecked.
     */
    public AnimatedActor(String s, int i)
    {
        ResourcePack pack;
        if(GameCanvas.mapPak == null)
        {
        	pack = GameCanvas.commonPak;
        }
        else
        {
        	if(GameCanvas.mapPak.indexOf(s)<0)
        	{
        		pack = GameCanvas.commonPak;
        	}
        	else
        	{
        		pack = GameCanvas.mapPak;
        	}
        }
        rawConfig = pack.getStringAt(pack.indexOf(s));
        activeId = i;
        pivotY = readIntValue(rawConfig, "PY", 0);
        name = readStringValue(rawConfig, "NM", "X");
        level = readIntValue(rawConfig, "LV", 1);
        experience = readIntValue(rawConfig, "E", 10);
        money = readIntValue(rawConfig, "MO", 10);
        hitPoints = readIntValue(rawConfig, "HP", 10);
        maxHitPoints = readIntValue(rawConfig, "XP", 10);
        magicPoints = readIntValue(rawConfig, "MP", 10);
        maxMagicPoints = readIntValue(rawConfig, "XM", 10);
        attack = readIntValue(rawConfig, "AK", 10);
        defense = readIntValue(rawConfig, "DF", 10);
        width = readIntValue(rawConfig, "WI", 24);
        height = readIntValue(rawConfig, "HE", 24);
        directionCount = readIntValue(rawConfig, "XR", 1);
        framesPerDirection = readIntValue(rawConfig, "RF", 1);
        stepSize = readIntValue(rawConfig, "SZ", 4);
        interactive = readBoolValue(rawConfig, "IA", false);
        // A comma is appended so the fourth shadow field ends with a separator like the first
        // three. For example "2,20,18,6" becomes "2,20,18,6," before fields 1 to 4 are read below.
        String s1 = (new StringBuffer()).append(readStringValue(rawConfig, "FR", "0,0,0,0")).append(",").toString();
        // readStringValue returns null, not "", when IM, FI or SF is absent, since their defaults
        // are blank.
        imagePath = readStringValue(rawConfig, "IM", "");
        effectPath = readStringValue(rawConfig, "FI", "");
        scriptPath = readStringValue(rawConfig, "SF", "");
        trackPosition = readBoolValue(rawConfig, "TP", true);

        shadowX = GameCanvas.parseInt(GameCanvas.getField(s1, 1, ","));
        shadowY = GameCanvas.parseInt(GameCanvas.getField(s1, 2, ","));
        shadowWidth = GameCanvas.parseInt(GameCanvas.getField(s1, 3, ","));
        shadowHeight = GameCanvas.parseInt(GameCanvas.getField(s1, 4, ","));

        frames = GameCanvas.loadCachedImages(pack, imagePath, 0, width, height);
        // The config text is dropped once every field is read, so it can be collected before the
        // images are used.
        rawConfig = null;
        System.gc();
        reset();
    }

    public void reset()
    {
        xProgress = 0;
        yProgress = 0;
        posY = 0;
        posX = 0;
        facing = 1;
        visible = true;
        active = true;
    }

    /**
     * Battle-layout draw: mode 1 draws at leftX from frame row 1, any other mode draws at rightX
     * from frame row 3. animTicks advances by frameDelay on each call and wraps after passing
     * 10000.
     */
    public void drawAt(Graphics graphics, int i, int j)
    {
        if(animTicks > 10000L)
            animTicks = 0L;
        animTicks += GameCanvas.frameDelay;
        graphics.setColor(0);
        // An odd offset is negated, and after drawing it is made positive and decremented.
        // shake(5) therefore draws at -5, +4, -3, +2, -1, then settles at 0.
        if(shakeOffset % 2 == 1)
            shakeOffset = -shakeOffset;
        if(mode == 1)
        {
            graphics.fillArc((leftX + i + shakeOffset + shadowX) - 2, baseY + j + shadowY, shadowWidth, shadowHeight - 2, 0, 360);
            // Clamped to the last frame so a sheet with fewer rows still draws something.
            int k = 1 * framesPerDirection + frameOffset;
            if(k >= frames.length)
                k = frames.length - 1;
            // setOverrideImage zeroes animTicks, so the override shows until the summed frame
            // delays reach overrideTime.
            if(animTicks < (long)overrideTime && overrideLoaded)
                GameCanvas.drawImageIfNotNull(graphics, overrideImage, leftX + i + shakeOffset, baseY + j);
            else
                GameCanvas.drawImageIfNotNull(graphics, frames[k], leftX + i + shakeOffset, baseY + j + computeShadowOffset(1, i));
        } 
        else
        {
            int l = 3 * framesPerDirection + frameOffset;
            if(l >= frames.length)
                l = frames.length - 1;
            // Frames taller than 30 px are lifted by half the excess and their shadow by a
            // quarter. For a 46 px frame the image rises 8 px and the shadow 4 px.
            graphics.fillArc(rightX + i + shakeOffset + shadowX, ((baseY + j + shadowY) - 2) + 4 - (frames[l].getHeight() - 30) / 4, shadowWidth, shadowHeight - 2, 0, 360);
            GameCanvas.drawImageIfNotNull(graphics, frames[l], rightX + i + shakeOffset, (baseY + j + computeShadowOffset(0, i)) - (frames[l].getHeight() - 30) / 2);
        }
        if(Math.abs(shakeOffset) > 0)
        {
            shakeOffset = Math.abs(shakeOffset);
            shakeOffset--;
        }
    }

    /**
     * Vertical adjustment for the side picked by i (1 is the leftX side) and horizontal shift j.
     * For example, with screenWidth 176, rightX 20 and j 80: 100 > 88, so the result is -16 + 19 =
     * 3.
     */
    private int computeShadowOffset(int i, int j)
    {
        if(i == 1)
        {
            if(leftX + j > iApp.screenWidth / 2)
                return j / 4;
            else
                return j / 4 + (iApp.screenWidth - leftX + j) / 4;
        }
        if(rightX + j > iApp.screenWidth / 2)
            return -j / 5 + (iApp.screenWidth - rightX - j) / 4;
        else
            return -j / 5;
    }

    /**
     * A new shake starts only after the running one has decayed to 0, so repeated hits don't
     * restart it.
     */
    public void shake(int i)
    {
        if(shakeOffset <= 0)
            shakeOffset = i;
    }

    public void draw(Graphics graphics)
    {
        drawAt(graphics, 0, 0);
    }

    public void drawAnimated(Graphics graphics, int i, int j)
    {
        tickCount++;
        if(animTicks > 99999999L)
            animTicks = 0L;
        if(lastX != posX || lastY != posY)
            animTicks += GameCanvas.frameDelay;
        graphics.fillArc((posX + i + shadowX) - 0, (posY + j + shadowY) - 0 + 2, shadowWidth, shadowHeight - 2, 0, 360);
        // facing 1 to 4 selects frame rows 0 to 3. With 3 frames per direction, facing 2 and
        // frameOffset 1 give frame 4.
        frameIndex = (facing - 1) * framesPerDirection + frameOffset;
        if(frameIndex >= frames.length)
            frameIndex = frames.length - 1;
        int k = 0;
        // Four-direction single-frame sprites on screen state 11 bob 1 px up on odd animTicks.
        if(active && directionCount == 4 && framesPerDirection == 1 && GameCanvas.screenState == 11)
            k = (int)animTicks % 2 * 1;
        GameCanvas.drawImageIfNotNull(graphics, frames[frameIndex], posX + i, posY + j - k);
        lastX = posX;
        lastY = posY;
    }

    /**
     * i is the direction (1 up, 2 right, 3 down, 4 left). j, k, l and i1 bound the progress
     * counters on the left, top, right and bottom. Each call takes at most one stepSize step, so a
     * counter can pass its bound by up to stepSize - 1.
     */
    public void move(int i, int j, int k, int l, int i1)
    {
        switch(i)
        {
        case 1:
            if(yProgress > k)
            {
                yProgress -= stepSize;
                step(i);
            }
            break;

        case 2:
            if(xProgress < l)
            {
                xProgress += stepSize;
                step(i);
            }
            break;

        case 3:
            if(yProgress < i1)
            {
                yProgress += stepSize;
                step(i);
            }
            break;

        case 4:
            if(xProgress > j)
            {
                xProgress -= stepSize;
                step(i);
            }
            break;
        }
    }

    /**
     * The frame advances only on even animTicks and wraps at framesPerDirection. A direction
     * outside 1 to 4 still advances the frame but moves nothing.
     */
    public void step(int i)
    {
        if(animTicks % 2L == 0L)
            frameOffset++;
        if(frameOffset >= framesPerDirection)
            frameOffset = 0;
        switch(i)
        {
        case 1:
            posY -= stepSize;
            break;

        case 2:
            posX += stepSize;
            break;

        case 3:
            posY += stepSize;
            break;

        case 4:
            posX -= stepSize;
            break;
        }
    }

    /**
     * The hit box is the shadow rectangle at posX/posY with inclusive edges; hidden actors never
     * hit.
     */
    public boolean hitTest(int i, int j)
    {
        if(visible)
        {
            if(i >= posX + shadowX && j >= posY + shadowY && i <= posX + shadowX + shadowWidth && j <= posY + shadowY + shadowHeight)
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

    /**
     * Values outside 1 to 4 leave facing unchanged.
     */
    public void setFacing(int i)
    {
        switch(i)
        {
        case 1:
            facing = 1;
            break;

        case 2:
            facing = 2;
            break;

        case 3:
            facing = 3;
            break;

        case 4:
            facing = 4;
            break;
        }
    }

    /**
     * Turns to face back along direction i (1 and 3 swap, 2 and 4 swap); other values change
     * nothing.
     */
    public void faceOpposite(int i)
    {
        switch(i)
        {
        case 1:
            facing = 3;
            break;

        case 2:
            facing = 4;
            break;

        case 3:
            facing = 1;
            break;

        case 4:
            facing = 2;
            break;
        }
    }

    /**
     * The key is matched at its first occurrence at the start of a line. The value starts after
     * the next '=' and stops before the next '\r' or the end of the text, so "NM=Bob\rLV=3\r"
     * gives "3" for "LV". Returns null when the key or '=' is missing.
     */
    public static String findValue(String s, String s1)
    {
        String s2 = null;
        int i = 0;
        int j = s.indexOf(s1);
        while(j > 0 && s.charAt(j - 1) != '\r' && s.charAt(j - 1) != '\n')
            j = s.indexOf(s1, j + 1);
        if(j >= 0)
        {
            for(int k = j; k < s.length(); k++)
            {
                if(s.charAt(k) != '=')
                    continue;
                i = k + 1;
                break;
            }

            if(i == 0)
                return null;
            j = s.length();
            for(int l = i; l < s.length(); l++)
            {
                if(s.charAt(l) == '\r')
                {
                    j = l;
                    break;
                }
            }

            s2 = new String(s.substring(i, j));
            return s2;
        } else
        {
            return null;
        }
    }

    /**
     * A missing or blank value gives the default i.
     */
    public static int readIntValue(String s, String s1, int i)
    {
        int j = 0;
        String s2 = findValue(s, s1);
        if(s2 == null || s2.trim().compareTo("") == 0)
            j = i;
        else
            j = GameCanvas.parseInt(s2);
        return j;
    }

    /**
     * Trims the result. A missing key with a blank default returns null.
     */
    public static String readStringValue(String s, String s1, String s2)
    {
        String s3 = null;
        s3 = findValue(s, s1);
        if(s3 == null)
        {
            s3 = s2;
            if(s3.trim().length() > 0)
                return s3.trim();
            else
                return null;
        } else
        {
            return s3.trim();
        }
    }

    /**
     * Only i == 0 loads an image, trying the map pack before the common pack, yet overrideLoaded
     * is set for any i.
     */
    public void setOverrideImage(int i, int j)
    {
        switch(i)
        {
        case 0:
            overrideImage = GameCanvas.mapPak == null ? null : GameCanvas.mapPak.loadImage(effectPath);
            if(overrideImage == null)
                overrideImage = GameCanvas.commonPak.loadImage(effectPath);
            overrideTime = j;
            animTicks = 0L;
            break;
        }
        overrideLoaded = true;
    }

    /**
     * Only "FALSE", ignoring case and surrounding spaces, gives false. Any other present value,
     * even an empty one, gives true.
     */
    public static boolean readBoolValue(String s, String s1, boolean flag)
    {
        boolean flag1 = true;
        String s2 = findValue(s, s1);
        if(s2 == null)
            flag1 = flag;
        else
        if(s2.trim().toUpperCase().compareTo("FALSE") == 0)
            flag1 = false;
        return flag1;
    }

    /**
     * Zeroing animTicks makes the action's timing count from this call.
     */
    public void setAction(int i)
    {
        actionId = i;
        animTicks = 0L;
        actionStarted = true;
    }

    /**
     * Static, so every actor shares the same battle positions.
     */
    public static int rightX = 20;
    public static int leftX = 130;
    public static int baseY = 100;
    String name;
    int level;
    int experience;
    int money;
    int hitPoints;
    int maxHitPoints;
    int magicPoints;
    int maxMagicPoints;
    int attack;
    int defense;
    int activeId;
    int pivotY;
    boolean trackPosition;
    String effectPath;
    boolean active;
    boolean visible;
    int mode;
    int width;
    int height;
    int directionCount;
    int framesPerDirection;
    int stepSize;
    public boolean interactive;
    int tickCount;
    String imagePath;
    String scriptPath;
    String deathScript;
    int xProgress;
    int yProgress;
    int posX;
    int posY;
    int frameOffset;
    byte facing;
    Image frames[];
    int shadowX;
    int shadowY;
    int shadowWidth;
    int shadowHeight;
    long animTicks;
    int lastX;
    int lastY;
    int shakeOffset;
    Image overlayImage;
    int overlayX;
    int overlayY;
    int frameIndex;
    int actionId;
    boolean actionStarted;
    boolean overrideLoaded;
    int overrideTime;
    Image overrideImage;
    private String rawConfig;
}
