/*
 * Builds fonts from a configured face and style. It also maps each of the three MIDP size
 * constants to a configurable size. The static initializer sets defaults, then lets kMagic
 * overwrite them from settings.
 */
package lib;

import javax.microedition.lcdui.Font;

import multime.MultiME;

public class Fonk
{
    public static int FontFace;
    public static int FontStyle;
    public static int smallTo;
    public static int midTo;
    public static int largeTo;
    
    
    /**
     * Face and style always come from FontFace and FontStyle, and only size comes from the
     * arguments. With smallTo set to 0, a SIZE_SMALL request returns a medium font. Sizes other
     * than 0, 8 and 16 pass through unchanged.
     */
    public static Font getFont(int face,int style,int size)
    {
        switch(size)
        {
            case Font.SIZE_MEDIUM:
                size=midTo;
                break;
            case Font.SIZE_SMALL:
                size=smallTo;
                break;
            case Font.SIZE_LARGE:
                size=largeTo;
                break;
            default:
                break;
        }
        return Font.getFont(FontFace, FontStyle, size);
    }
    
    public static Font getFont(int pack)
    {
        return Font.getFont(pack);
    }
    
    public static Font getDefaultFont()
    {
        return Font.getDefaultFont();
    }
    
    static
    {
        MultiME.classLoaded("lib.Fonk");

        FontFace = 0;
        FontStyle = 0;
        // By default each size stays itself: the MIDP constants are small=8, medium=0 and large=16.
        smallTo = 8;
        midTo = 0;
        largeTo = 16;
        // The defaults are set before this call so that values applied by kMagic replace them. Any
        // failure there is swallowed and the defaults stay.
        try
        {
            kMagic.init();
        }
        catch(Throwable t)
        {}
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("lib.Fonk");

        FontFace = 0;
        FontStyle = 0;
        smallTo = 8;
        midTo = 0;
        largeTo = 16;
        try
        {
            kMagic.init();
        }
        catch(Throwable t)
        {}
    }

    public static void staticSuperCleaningRoutine()
    {
        FontFace = 0;
        FontStyle = 0;
        // After this reset, all three sizes map to 0, which is SIZE_MEDIUM.
        smallTo = 0;
        midTo = 0;
        largeTo = 0;
    }
}
