/*
 * Makes a GameCanvas translate key codes through a 25-entry table, where mapfrom holds device
 * codes and mapto holds the code at the same index that subclasses receive through the three key
 * hooks. getGameAction, getKeyCode and getKeyName trace translated codes back to device codes. The
 * tables and the reported screen size are static, so every instance shares them. They get defaults
 * at class load and are then replaced from settings through kMagic.
 */
package lib;

import javax.microedition.lcdui.game.GameCanvas;

import multime.MultiME;

public abstract class Kanvas extends GameCanvas
{
    public static boolean FullScreen;
    public static boolean autoScreenSize;
    public static boolean noKeyCodeConv;
    public static int screenW;
    public static int screenH;
    public static int[] codes;
    public static int[] mapfrom;
    public static int[] mapto;

    protected Kanvas()
    {
        super(false);
        setFullScreenMode(FullScreen);
        codeInit();
    }
    
    protected Kanvas(boolean suppressKeyEvents)
    {
        super(suppressKeyEvents);
        setFullScreenMode(FullScreen);
        codeInit();
    }
    
    /**
     * Indices are MIDP game action values. 0, 3, 4 and 7 are not game actions, so getKeyCode would
     * reject them, and the loop skips them. Each construction rewrites the shared codes array with
     * the translated code for each action.
     */
    private void codeInit()
    {
        for(int i=0;i<13;i++)
            if(i==0||i==3||i==4||i==7)
                continue;
            else
                codes[i]=keyCodeConvert(super.getKeyCode(i));
    }
    
    /**
     * The first matching index wins, and unmatched codes pass through. With the default tables, -7
     * becomes -22, and 0 maps to 0 through the trailing unused entries.
     */
    private int keyCodeConvert(int keyCode)
    {
        if(noKeyCodeConv)
            return keyCode;
        for(int j=0;j<25;j++)
            if(mapfrom[j]==keyCode)
                return mapto[j];
        return keyCode;
    }
    
    protected void keyPressed(int keyCode)
    {
        keyPressee(keyCodeConvert(keyCode));
    }
    
    protected void keyReleased(int keyCode)
    {
        keyReleasee(keyCodeConvert(keyCode));
    }
    
    protected void keyRepeated(int keyCode)
    {
        keyRepeatee(keyCodeConvert(keyCode));
    }

    protected void keyPressee(int keyCode)
    {
        // hook for subclasses
    }
    
    protected void keyReleasee(int keyCode)
    {
        // hook for subclasses
    }
    
    protected void keyRepeatee(int keyCode)
    {
        // hook for subclasses
    }
    
    public int getGameAction(int keyCode)
    {
        if(noKeyCodeConv)
            return super.getGameAction(keyCode);
        // keyCode is treated as already translated. Each index whose mapto equals it is traced
        // back, so -22 asks the platform about -7. If an entry matched but gave no action, 0 is
        // returned instead of asking about the translated code itself.
        boolean mapped=false;
        for(int k=0;k<25;k++)
            if(mapto[k]==keyCode)
            {
                mapped=true;
                int gameCode=super.getGameAction(mapfrom[k]);
                if(gameCode!=0)
                    return gameCode;
            }
        return mapped? 0:super.getGameAction(keyCode);
    }
    
    public int getKeyCode(int gameAction)
    {
        if(noKeyCodeConv)
            return super.getKeyCode(gameAction);
        // A zero entry means no translated code is stored for that action.
        return codes[gameAction]==0? super.getKeyCode(gameAction):codes[gameAction];
    }
    
    public String getKeyName(int keyCode)
    {
        if(noKeyCodeConv)
            return super.getKeyName(keyCode);
        // Only the first mapto match is reversed, so the name is that of the device key that
        // produces keyCode.
        int c=keyCode;
        for(int j=0;j<25;j++)
            if(mapto[j]==keyCode)
            {
                c=mapfrom[j];
                break;
            }
        return super.getKeyName(c);
    }
    
    public int getWidth()
    {
        // Reports the configured size, 240 by 320 by default, rather than the canvas's real size.
        // Real size changes update it only when autoScreenSize is set.
        return screenW;
    }
    
    public int getHeight()
    {
        return screenH;
    }
    
    protected void sizeChanged(int width,int height)
    {
        if(autoScreenSize)
        {
            screenH=height;
            screenW=width;
        }
        setFullScreenMode(FullScreen);
    }
    
    static
    {
        MultiME.classLoaded("lib.Kanvas");

        FullScreen = false;
        autoScreenSize = false;
        noKeyCodeConv = false;
        screenW = 240;
        screenH = 320;
        codes = new int[] {0,KEY_NUM2,KEY_NUM4,0,0,KEY_NUM6,KEY_NUM8,0,KEY_NUM5,KEY_NUM1,KEY_NUM3,KEY_NUM7,KEY_NUM9};
        mapfrom = new int[] {-7,-6,-5,-4,-3,-2,-1,KEY_NUM1,KEY_NUM2,KEY_NUM3,KEY_NUM4,KEY_NUM5,KEY_NUM6,KEY_NUM7,KEY_NUM8,KEY_NUM9,KEY_NUM0,KEY_STAR,KEY_POUND,0,0,0,0,0,0};
        mapto = new int[] {-22,-21,-20,-5,-2,-6,-1,KEY_NUM1,KEY_NUM2,KEY_NUM3,KEY_NUM4,KEY_NUM5,KEY_NUM6,KEY_NUM7,KEY_NUM8,KEY_NUM9,KEY_NUM0,KEY_STAR,KEY_POUND,0,0,0,0,0,0};
        // Defaults come first so that applySettings, run from kMagic's static initializer,
        // replaces them whichever of the two classes loads first.
        kMagic.init();
    }
    
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("lib.Kanvas");

        FullScreen = false;
        autoScreenSize = false;
        noKeyCodeConv = false;
        screenW = 240;
        screenH = 320;
        codes = new int[] {0,KEY_NUM2,KEY_NUM4,0,0,KEY_NUM6,KEY_NUM8,0,KEY_NUM5,KEY_NUM1,KEY_NUM3,KEY_NUM7,KEY_NUM9};
        mapfrom = new int[] {-7,-6,-5,-4,-3,-2,-1,KEY_NUM1,KEY_NUM2,KEY_NUM3,KEY_NUM4,KEY_NUM5,KEY_NUM6,KEY_NUM7,KEY_NUM8,KEY_NUM9,KEY_NUM0,KEY_STAR,KEY_POUND,0,0,0,0,0,0};
        mapto = new int[] {-22,-21,-20,-5,-2,-6,-1,KEY_NUM1,KEY_NUM2,KEY_NUM3,KEY_NUM4,KEY_NUM5,KEY_NUM6,KEY_NUM7,KEY_NUM8,KEY_NUM9,KEY_NUM0,KEY_STAR,KEY_POUND,0,0,0,0,0,0};
        kMagic.init();
    }

    public static void staticSuperCleaningRoutine()
    {
        FullScreen = false;
        autoScreenSize = false;
        noKeyCodeConv = false;
        screenW = 0;
        screenH = 0;
        // Once codes is null, codeInit cannot run, so staticClinitSuperClone must run again before
        // another Kanvas is built.
        codes = null;
        mapfrom = null;
        mapto = null;
    }
}
