/*
 * Represents one sprite-based character. The constructor reads its stats, sprite size, frame
 * layout and shadow box from a key=value text entry in a ResourcePack, then loads its frame images
 * from the same pack. Two drawing paths share the frames array and the animTicks counter.
 * drawAnimated places the actor at its own posX/posY and uses the frame row for facing. drawAt
 * places it at the static leftX/rightX/baseY anchors, which every actor shares, and picks the side
 * from mode. move and step advance the position and the frame within a direction. shake,
 * setOverrideImage and setAction start short timed effects that drawAt reads back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedActor
{
    /**
     * Builds an actor from the config entry named entryName. The entry comes from the map pack
     * when that pack is loaded and holds entryName, otherwise from the common pack. entryName must
     * exist in the chosen pack, because getStringAt is handed the index unchecked.
     */
    public AnimatedActor(String entryName, int id)
    {
        ResourcePack pack;
        if(GameCanvas.mapPak == null)
        {
        	pack = GameCanvas.commonPak;
        }
        else
        {
        	if(GameCanvas.mapPak.indexOf(entryName)<0)
        	{
        		pack = GameCanvas.commonPak;
        	}
        	else
        	{
        		pack = GameCanvas.mapPak;
        	}
        }
        // The raw entry text is kept only while the fields below are parsed from it.
        rawConfig = pack.getStringAt(pack.indexOf(entryName));
        activeId = id;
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
        // FR holds the shadow box as four comma-separated numbers: x and y offsets from the actor
        // position, then width and height. A trailing comma is added before the fields are picked
        // out by number.
        String footBox = readStringValue(rawConfig, "FR", "0,0,0,0") + ",";
        imagePath = readStringValue(rawConfig, "IM", "");
        effectPath = readStringValue(rawConfig, "FI", "");
        scriptPath = readStringValue(rawConfig, "SF", "");
        trackPosition = readBoolValue(rawConfig, "TP", true);

        shadowX = GameCanvas.parseInt(GameCanvas.getField(footBox, 1, ","));
        shadowY = GameCanvas.parseInt(GameCanvas.getField(footBox, 2, ","));
        shadowWidth = GameCanvas.parseInt(GameCanvas.getField(footBox, 3, ","));
        shadowHeight = GameCanvas.parseInt(GameCanvas.getField(footBox, 4, ","));

        // Frames come from the same pack the entry was found in, each width by height. Drawing
        // indexes them direction by direction, framesPerDirection frames per direction.
        frames = GameCanvas.loadCachedImages(pack, imagePath, 0, width, height);
        // Dropping the text and requesting a collection lets the parsed entry string be reclaimed.
        rawConfig = null;
        System.gc();
        // reset puts the actor at the origin, facing 1, visible and active.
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

    public void drawAt(Graphics graphics, int dx, int dy)
    {
        // animTicks wraps past 10000 so the count stays small. Each call adds one frame delay, and
        // the count is compared against overrideTime below.
        if(animTicks > 10000L)
            animTicks = 0L;
        animTicks += GameCanvas.frameDelay;
        graphics.setColor(0);
        // After shake(3), successive calls draw with offsets -3, +2, -1 and then 0. An odd offset
        // is negated before drawing, and the step at the end of the method makes it positive and
        // lowers it by one.
        if(shakeOffset % 2 == 1)
            shakeOffset = -shakeOffset;
        if(mode == 1)
        {
            // On the leftX side the shadow ellipse sits 2 px left of the actor's shadow box.
            graphics.fillArc((leftX + dx + shakeOffset + shadowX) - 2, baseY + dy + shadowY, shadowWidth, shadowHeight - 2, 0, 360);
            // mode 1 uses the second direction row, the frames drawAnimated shows for facing 2.
            // The other branch uses the fourth row (facing 4). An index past the end falls back to
            // the last frame.
            int frame = 1 * framesPerDirection + frameOffset;
            if(frame >= frames.length)
                frame = frames.length - 1;
            // Until animTicks reaches overrideTime, counting from the reset in setOverrideImage,
            // the effect image replaces the frame.
            if(animTicks < overrideTime && overrideLoaded)
                GameCanvas.drawImageIfNotNull(graphics, overrideImage, leftX + dx + shakeOffset, baseY + dy);
            else
                GameCanvas.drawImageIfNotNull(graphics, frames[frame], leftX + dx + shakeOffset, baseY + dy + computeShadowOffset(1, dx));
        } 
        else
        {
            int frame = 3 * framesPerDirection + frameOffset;
            if(frame >= frames.length)
                frame = frames.length - 1;
            // Taller frames are raised. A frame 50 px high moves up (50 - 30) / 2 = 10 px and its
            // shadow (50 - 30) / 4 = 5 px, while a 30 px frame is not moved.
            graphics.fillArc(rightX + dx + shakeOffset + shadowX, ((baseY + dy + shadowY) - 2) + 4 - (frames[frame].getHeight() - 30) / 4, shadowWidth, shadowHeight - 2, 0, 360);
            GameCanvas.drawImageIfNotNull(graphics, frames[frame], rightX + dx + shakeOffset, (baseY + dy + computeShadowOffset(0, dx)) - (frames[frame].getHeight() - 30) / 2);
        }
        if(Math.abs(shakeOffset) > 0)
        {
            shakeOffset = Math.abs(shakeOffset);
            shakeOffset--;
        }
    }

    /**
     * Vertical adjustment for the side (1 is the leftX side) and horizontal shift dx.
     * For example, with screenWidth 176, rightX 20 and dx 80: 100 > 88, so the result is -16 + 19 =
     * 3.
     */
    private int computeShadowOffset(int side, int dx)
    {
        if(side == 1)
        {
            if(leftX + dx > iApp.screenWidth / 2)
                return dx / 4;
            else
                return dx / 4 + (iApp.screenWidth - leftX + dx) / 4;
        }
        if(rightX + dx > iApp.screenWidth / 2)
            return -dx / 5 + (iApp.screenWidth - rightX - dx) / 4;
        else
            return -dx / 5;
    }

    /**
     * A new shake starts only once the previous one has run down to zero or below.
     */
    public void shake(int amount)
    {
        if(shakeOffset <= 0)
            shakeOffset = amount;
    }

    public void draw(Graphics graphics)
    {
        drawAt(graphics, 0, 0);
    }

    public void drawAnimated(Graphics graphics, int dx, int dy)
    {
        // animTicks advances only when the position changed since the previous call, so a standing
        // actor keeps its frame timing. lastX and lastY are stored at the end for the next
        // comparison.
        tickCount++;
        if(animTicks > 99999999L)
            animTicks = 0L;
        if(lastX != posX || lastY != posY)
            animTicks += GameCanvas.frameDelay;
        // The shadow is filled in whatever colour the Graphics already has.
        graphics.fillArc(posX + dx + shadowX, posY + dy + shadowY + 2, shadowWidth, shadowHeight - 2, 0, 360);
        frameIndex = (facing - 1) * framesPerDirection + frameOffset;
        if(frameIndex >= frames.length)
            frameIndex = frames.length - 1;
        int bob = 0;
        // A four-direction actor with one frame per direction bobs up by animTicks % 2 pixels
        // while it is active and screenState is 11. This gives a one-pixel bounce in place of walk
        // frames.
        if(active && directionCount == 4 && framesPerDirection == 1 && GameCanvas.screenState == 11)
            bob = (int)animTicks % 2;
        GameCanvas.drawImageIfNotNull(graphics, frames[frameIndex], posX + dx, posY + dy - bob);
        lastX = posX;
        lastY = posY;
    }

    /**
     * direction is 1 up, 2 right, 3 down or 4 left. minX, minY, maxX and maxY bound the progress
     * counters on the left, top, right and bottom. Each call takes at most one stepSize step, so a
     * counter can pass its bound by up to stepSize - 1.
     */
    public void move(int direction, int minX, int minY, int maxX, int maxY)
    {
        switch(direction)
        {
        case 1:
            // The bound is checked before the step, which is how the overshoot arises. With
            // yProgress 3, minY 0 and stepSize 4, the counter goes to -1.
            if(yProgress > minY)
            {
                yProgress -= stepSize;
                step(direction);
            }
            break;

        case 2:
            if(xProgress < maxX)
            {
                xProgress += stepSize;
                step(direction);
            }
            break;

        case 3:
            if(yProgress < maxY)
            {
                yProgress += stepSize;
                step(direction);
            }
            break;

        case 4:
            if(xProgress > minX)
            {
                xProgress -= stepSize;
                step(direction);
            }
            break;
        }
    }

    public void step(int direction)
    {
        // The frame within the direction advances only on calls where animTicks is even, and wraps
        // to 0 at framesPerDirection. posX/posY then move by stepSize with no bounds check.
        if(animTicks % 2L == 0L)
            frameOffset++;
        if(frameOffset >= framesPerDirection)
            frameOffset = 0;
        switch(direction)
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

    public boolean hitTest(int x, int y)
    {
        if(visible)
        {
            // The test uses the shadow box placed at posX/posY, edges included. With posX 10,
            // shadowX 4 and shadowWidth 16, it accepts x from 14 to 30.
            if(x >= posX + shadowX && y >= posY + shadowY && x <= posX + shadowX + shadowWidth && y <= posY + shadowY + shadowHeight)
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

    public void setFacing(int direction)
    {
        // Values outside 1 to 4 leave facing unchanged.
        switch(direction)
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
     * Turns to face back along direction (1 and 3 swap, 2 and 4 swap); other values change
     * nothing.
     */
    public void faceOpposite(int direction)
    {
        switch(direction)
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
    public static String findValue(String text, String key)
    {
        int i = 0;
        int j = text.indexOf(key);
        // Occurrences that are neither at the start of the text nor after '\r' or '\n' are
        // skipped, so "LV" inside "XLV=" is not matched.
        while(j > 0 && text.charAt(j - 1) != '\r' && text.charAt(j - 1) != '\n')
            j = text.indexOf(key, j + 1);
        if(j >= 0)
        {
            // The '=' is searched from the key onward, and i stays 0 when none follows.
            for(int k = j; k < text.length(); k++)
            {
                if(text.charAt(k) != '=')
                    continue;
                i = k + 1;
                break;
            }

            if(i == 0)
                return null;
            j = text.length();
            // Only '\r' ends a value; without one the value runs to the end of the text.
            for(int l = i; l < text.length(); l++)
            {
                if(text.charAt(l) == '\r')
                {
                    j = l;
                    break;
                }
            }

            return text.substring(i, j);
        } else
        {
            return null;
        }
    }

    /**
     * A missing or blank value gives defaultValue.
     */
    public static int readIntValue(String text, String key, int defaultValue)
    {
        int value = 0;
        String found = findValue(text, key);
        if(found == null || found.trim().compareTo("") == 0)
            value = defaultValue;
        else
            value = GameCanvas.parseInt(found);
        return value;
    }

    public static String readStringValue(String text, String key, String defaultValue)
    {
        String value = findValue(text, key);
        // Found values are trimmed. A missing key returns the trimmed default, or null when the
        // default is blank, so a missing IM, FI or SF key leaves its path null rather than empty.
        if(value == null)
        {
            value = defaultValue;
            if(value.trim().length() > 0)
                return value.trim();
            else
                return null;
        } else
        {
            return value.trim();
        }
    }

    /**
     * Only kind == 0 loads an image, trying the map pack before the common pack, yet overrideLoaded
     * is set for any kind.
     */
    public void setOverrideImage(int kind, int time)
    {
        switch(kind)
        {
        case 0:
            overrideImage = GameCanvas.mapPak == null ? null : GameCanvas.mapPak.loadImage(effectPath);
            if(overrideImage == null)
                overrideImage = GameCanvas.commonPak.loadImage(effectPath);
            overrideTime = time;
            // Resetting animTicks starts the override window that drawAt checks against time.
            animTicks = 0L;
            break;
        }
        overrideLoaded = true;
    }

    public static boolean readBoolValue(String text, String key, boolean defaultValue)
    {
        boolean value = true;
        String found = findValue(text, key);
        if(found == null)
            value = defaultValue;
        else
        if(found.trim().toUpperCase().compareTo("FALSE") == 0)
            value = false;
        return value;
    }

    public void setAction(int action)
    {
        actionId = action;
        // Restarting animTicks times the new action from zero.
        animTicks = 0L;
        actionStarted = true;
    }

    /**
     * Screen anchors shared by all actors. drawAt puts mode 1 actors at leftX and all others at
     * rightX, both at baseY.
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
    /**
     * Progress counters that move checks against its bounds, kept apart from the drawn position
     * posX/posY.
     */
    int xProgress;
    int yProgress;
    int posX;
    int posY;
    int frameOffset;
    /**
     * 1 up, 2 right, 3 down, 4 left, as move uses them. drawAnimated picks the frame row from it.
     */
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
