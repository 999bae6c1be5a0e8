/*
 * Reads key:value lines from the resource /lib/settings when the class loads, and copies
 * recognised values into static fields of Kanvas and Fonk. readSettings fills the settings table
 * line by line through readLine's shared 4096-byte buffer. applySettings then parses flags,
 * numbers and '%'-separated arrays, keeping a field's current value when its text is unusable.
 */
package lib;

import java.io.InputStream;
import java.util.Hashtable;

import multime.MultiME;

public class kMagic
{
    public static Hashtable settings;
    public static Hashtable tablesByPath;
    public static byte[] lineBuffer;

    
    
    static
    {
        MultiME.classLoaded("lib.kMagic");
        tablesByPath = new Hashtable();
        lineBuffer = new byte[4096];
        readSettings("/lib/settings");
        applySettings();
        MultiME.out.println("let me see see");
    }
    
    private final static void readSettings(String path)
    {
        // Results are cached per path in tablesByPath, so a second call reuses the table without reading
        // the resource again.
        if((settings=(Hashtable)tablesByPath.get(path))!=null)
            return;
        // The empty table is cached before reading. A missing resource therefore leaves settings
        // empty, and later calls for the same path do not retry.
        settings=new Hashtable();
        tablesByPath.put(path,settings);
        InputStream is;
        if((is=MultiME.getResourceAsStream("s".getClass(),path,"lib.kMagic"))==null)
            return;
        String key,line;
        key="";
        int n;
        // A colon after the first character starts a new key, with the value trimmed. Any other
        // non-blank line is appended to the last key's value, so "codes:1%2" followed by "%3"
        // gives "1%2%3".
        while((line=readLine(is))!=null)
            if((n=line.indexOf(':'))>0)
            {
                key=line.substring(0,n);
                settings.put(key,line.substring(n+1).trim());
            }
            else if((line=line.trim()).length()>0)
                settings.put(key,settings.get(key)+line);
        try
        {
            is.close();
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Returns one line without its terminator, or null at end of stream. Lines longer than 4096
     * bytes overflow lineBuffer and give null through the catch.
     */
    private final static String readLine(InputStream is)
    {
        int i=0,c;
        try
        {
            while((c=is.read())!=-1)
            {
                switch(c)
                {
                    // A carriage return also consumes the next byte, taken as the LF of a CRLF
                    // pair, then falls through to end the line. An empty line gives "".
                    case '\r':
                        is.read();
                    case '\n':
                        break;
                    default:
                        lineBuffer[i++]=(byte)c;
                        continue;
                }
                break;
            }
        }
        catch(Exception e)
        {
            return null;
        }
        if(c==-1&&i==0)
            return null;
        try
        {
            return new String(lineBuffer,0,i,"utf-8");
        }
        catch(Exception e)
        {
            return null;
        }
    }
    
    public static void applySettings()
    {
        try
        {
            String s;
            // Flags can only be switched on, and any other text keeps the current value. A missing
            // key makes s null, and the call throws, so that key and every later one in this block
            // are skipped.
            s = (String)settings.get("FullScreen");
            Kanvas.FullScreen = s.equalsIgnoreCase("true") ? true : Kanvas.FullScreen;
            s = (String)settings.get("autoScreenSize");
            Kanvas.autoScreenSize = s.equalsIgnoreCase("true") ? true : Kanvas.autoScreenSize;
            s = (String)settings.get("noKeyCodeConv");
            Kanvas.noKeyCodeConv = s.equalsIgnoreCase("true") ? true : Kanvas.noKeyCodeConv;
            s = (String)settings.get("screenW");
            Kanvas.screenW = isNumeric(s) ? Integer.parseInt(s) : Kanvas.screenW;
            s = (String)settings.get("screenH");
            Kanvas.screenH = isNumeric(s) ? Integer.parseInt(s) : Kanvas.screenH;
            s = (String)settings.get("codes");
            Kanvas.codes = String2Array(s, 13, 0);
            s = (String)settings.get("mapfrom");
            Kanvas.mapfrom = String2Array(s, 25, 1);
            s = (String)settings.get("mapto");
            Kanvas.mapto = String2Array(s, 25, 2);
        }catch(Throwable t)
        {
        }
        // The font keys sit in their own try, so a failure among the Kanvas keys does not stop
        // them.
        try
        {
            String s;
            s = (String)settings.get("FontFace");
            Fonk.FontFace = isNumeric(s) ? Integer.parseInt(s) : Fonk.FontFace;
            s = (String)settings.get("FontStyle");
            Fonk.FontStyle = isNumeric(s) ? Integer.parseInt(s) : Fonk.FontStyle;
            s = (String)settings.get("smallTo");
            Fonk.smallTo = isNumeric(s) ? Integer.parseInt(s) : Fonk.smallTo;
            s = (String)settings.get("midTo");
            Fonk.midTo = isNumeric(s) ? Integer.parseInt(s) : Fonk.midTo;
            s = (String)settings.get("largeTo");
            Fonk.largeTo = isNumeric(s) ? Integer.parseInt(s) : Fonk.largeTo;
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Splits on '%'. Extra fields are ignored, and a non-numeric field becomes 35. With size 3,
     * "1%2%3" gives {1,2,3}, while "1%2" runs out of separators and the current Kanvas array comes
     * back. An empty field passes isNumeric, but then parseInt throws, so it also returns the
     * current array.
     */
    public static int[] String2Array(String s,int arraySize,int where){
        int rv[]=new int[arraySize];
        int t=0;
        try{
            for(int i=0;i<arraySize;i++){
                t=s.indexOf("%");
                if(t==-1){
                    if(i!=arraySize-1)
                        return errorReturn(where);
                    t=s.length();
                }
                if(isNumeric(s.substring(0,t)))
                    rv[i]=Integer.parseInt(s.substring(0, t));
                else
                    rv[i]=35;
                if(i<arraySize-1)
                    s=s.substring(t+1);
            }
            return rv;
        }catch(Exception e){
            return errorReturn(where);
        }
    }
    
    /**
     * where names the array the caller is replacing (0 codes, 1 mapfrom, 2 mapto), so returning it
     * leaves that field unchanged. Other values give null.
     */
    public static int[] errorReturn(int where) {
        try {
            switch (where) {
                case 0:
                    return Kanvas.codes;
                case 1:
                    return Kanvas.mapfrom;
                case 2:
                    return Kanvas.mapto;
            }
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Allows '-' only as the first character, so "-12" passes and "1-2" fails. "" and "-" also
     * pass.
     */
    public static boolean isNumeric(String s) {
        for (int i = s.length(); --i >= 0;) {
            if (!Character.isDigit(s.charAt(i))) {
                return i == 0 && s.charAt(i) == '-';
            }
        }
        return true;
    }
    
    public static void init()
    {
        // calling this makes sure the static initializer has run
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("lib.kMagic");
        // A fresh cache makes readSettings read the resource again instead of reusing the old
        // table.
        tablesByPath = new Hashtable();
        lineBuffer = new byte[4096];
        readSettings("/lib/settings");
        applySettings();
        MultiME.out.println("let me see see");
    }

    public static void staticSuperCleaningRoutine()
    {
        settings = null;
        lineBuffer = null;
    }
}
