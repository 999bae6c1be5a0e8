/*
 * Shows a full-screen camera viewfinder on a canvas, takes one still picture, and then stores it
 * in the current display item's image list or drops it. The constructor starts two threads. One is
 * a polling loop in run that acts on the byte state every 300 ms. The other is a TaskThread that
 * opens the camera in startPlayer. Keys and commands only move the state forward; the loop then
 * starts a snapshot task, closes the camera and shows the static preview form, whose commands come
 * back to commandAction.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import multime.MultiME;
import multime.misc.PublicKeys;

public final class PhotoCapture extends lib.Kanvas implements Runnable, CommandListener, PublicKeys {
    // 11 starting, 12 previewing, 13 camera unavailable, 21 capture requested, 22 capturing,
    // 23 captured, 24 capture failed, -10 closing, -11 finished
    private byte state = 11;
    /**
     * Set by startPlayer and cleared only by closePlayer; while videoControl is null, takeSnapshot
     * does nothing.
     */
    private Player player = null;
    private VideoControl videoControl = null;
    private Command captureCommand = new Command(StringTable.get(334), Command.OK, 1);
    private Command backCommand = new Command(StringTable.get(324), Command.CANCEL, 1);
    private Command retakeCommand = new Command(StringTable.get(335), Command.OK, 0);
    private Command saveCommand = new Command(StringTable.get(328), Command.CANCEL, 1);
    /**
     * Static so the preview form's command listener can still read the picture after this canvas
     * has been destroyed.
     */
    private static byte[] snapshot;
    /**
     * Built only while null, so its commands and listener belong to the instance that created it,
     * even after a retake makes a new canvas.
     */
    private static Form previewForm;
    private static PhotoCapture instance;

    static {
        MultiME.classLoaded("p");
        snapshot = null;
        previewForm = null;
        instance = null;
    }

    /**
     * Building the canvas starts its camera and polling threads, so the camera opens right after
     * the canvas is made current.
     */
    public static void show() {
        instance = new PhotoCapture();
        AppContext.getInstance().display.setCurrent(instance);
    }

    /**
     * A second call finds instance null and does nothing, which matters because run calls this
     * again in its finally block.
     */
    private static void destroy() {
        if (instance != null) {
            instance.closePlayer();
            instance = null;
        }
    }

    /**
     * The camera is released before the form is dropped and the main screen returns.
     */
    private static void exit() {
        destroy();
        clearForm();
        AppContext.getInstance().showMainScreen();
    }

    private PhotoCapture() {
        if (previewForm == null) {
            previewForm = new Form("");
            previewForm.addCommand(this.retakeCommand);
            previewForm.addCommand(this.saveCommand);
            previewForm.setCommandListener(this);
        }
        // The polling loop and the camera start run side by side; startPlayer's state 12 or 13 is
        // seen on the loop's next tick.
        new Thread(this).start();
        new TaskThread(14, this).start();
        setCommandListener(this);
    }

    /**
     * Runs on the TaskThread started for state 21; success sets 23 so run switches to the form,
     * and any error closes the camera and sets 24 for the failure text.
     */
    public final void takeSnapshot() {
        if (this.videoControl != null) {
            if (snapshot != null) {
                snapshot = null;
            }
            try {
                // A null encoding asks the control for its default image format.
                byte[] data = this.videoControl.getSnapshot(null);
                snapshot = data;
                Image image = TextUtil.createImage(data, data.length);
                previewForm.deleteAll();
                // The title is a fixed string followed by the picture's formatted byte size.
                previewForm.setTitle(new StringBuffer().append(StringTable.get(129)).append(TextUtil.formatSize(snapshot == null ? 0L : snapshot.length)).toString());
                previewForm.append(image);
                this.state = 23;
            } catch (Throwable e) {
                this.closePlayer();
                this.state = 24;
            }
        }
    }

    /**
     * Errors while hiding, stopping or closing are ignored; the finally block clears both
     * references anyway, so later calls find nothing to close.
     */
    private void closePlayer() {
        try {
            if (this.videoControl != null) {
                this.videoControl.setVisible(false);
            }
            if (this.player != null) {
                if (this.player.getState() == Player.STARTED) {
                    this.player.stop();
                }
                this.player.close();
            }
        } catch (Throwable th) {
        } finally {
            this.videoControl = null;
            this.player = null;
        }
    }

    public final void paint(Graphics g) {
        byte state = this.state;
        String s = null;
        byte fontSize = AppContext.fontSize;
        Font font = TextUtil.toFont(AppContext.fontSize);
        g.setFont(font);
        g.setColor(0);
        // Clears to black, then draws status text in white.
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(16777215);
        switch (state) {
            case 11:
                s = StringTable.get(128);
                break;
            case 13:
                s = StringTable.get(130);
                break;
            case 22:
                s = StringTable.get(131);
                break;
        }
        if (state == 11 || state == 22 || state == 13) {
            // Centres the text by halving the free space; a 240-pixel-wide canvas and 100-pixel
            // text give x = 70. Anchor 20 is TOP | LEFT.
            g.drawString(s, (getWidth() - TextUtil.stringWidth(fontSize, s)) >> 1, (getHeight() - TextUtil.fontHeight(fontSize)) >> 1, 20);
        } else if (state == 24) {
            // Each tip is wrapped to the width minus 4, and every wrapped line moves y down by the
            // font height plus 4.
            int y = 4;
            int height = font.getHeight();
            int[] tips = {132, 133, 134, 135};
            // The first line is red, the rest white.
            for (int i = 0; i < 4; i++) {
                if (i == 0) {
                    g.setColor(16711680);
                } else {
                    g.setColor(16777215);
                }
                char[][] tipsArray = TextUtil.wrapText(StringTable.get(tips[i]), getWidth() - 4, null, fontSize);
                for (int z = 0; z < tipsArray.length; z++) {
                    g.drawString(new String(tipsArray[z]), 4, y, 20);
                    y += height + 4;
                }
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // When this returns true, none of the commands below are handled.
        if (!MultiME.previewCommandAction(this, c, d)) {
            if (c == this.captureCommand) {
                // Capture is only taken while previewing; run acts on 21 at its next tick.
                if (this.state == 12) {
                    state = 21;
                }
            } else if (c == this.backCommand) {
                this.state = -10;
            } else if (c == this.saveCommand) {
                if (snapshot != null) {
                    MessageBuffer imgBuffer = AppContext.getInstance().getTabContainer().currentDisplayItem();
                    byte[] valueBytes = imgBuffer.getInputValue();
                    String filenameBase = imgBuffer.document.decode(valueBytes);
                    if (imgBuffer.images == null) {
                        imgBuffer.images = new Vector<>();
                    }
                    if (TextUtil.isEmpty(filenameBase) || !filenameBase.startsWith("photo://UC_Photo_")) {
                        imgBuffer.setSelection(new StringBuffer().append("photo://UC_Photo_").append(imgBuffer.images.size()).append(".png").toString().toCharArray());
                        imgBuffer.images.addElement(snapshot);
                    } else {
                        // 17 is the length of "photo://UC_Photo_"
                        int imageIndex = Integer.parseInt(filenameBase.substring(17, filenameBase.indexOf(".png")));
                        imgBuffer.images.setElementAt(snapshot, imageIndex);
                    }
                    snapshot = null;
                    AppContext.getInstance().showMainScreen();
                }
                // Runs even when there is no snapshot, so the form is always dropped after save.
                clearForm();
            } else if (c == this.retakeCommand) {
                // Builds a fresh canvas and camera; the static form is reused.
                show();
            }
        }
    }

    public final void keyPressee(int keyCode) {
        // the '5' key or FIRE takes the photo
        boolean pressCapture = false;
        if (keyCode == Canvas.KEY_NUM5) {
            pressCapture = true;
        }
        if (!pressCapture && getGameAction(keyCode) == Canvas.FIRE) {
            pressCapture = true;
        }
        // The key only counts while previewing; in any other state it is ignored.
        if (pressCapture && this.state == 12) {
            this.state = 21;
        }
    }

    public final void run() {
        try {
            while (true) {
                try {
                    // Every state change is acted on at most 300 ms after it is made.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                switch (this.state) {
                    case -10:
                        exit();
                        return;
                    case 12:
                        // Runs on every tick while previewing; adding a command that is already on
                        // the screen has no effect.
                        addCommand(this.captureCommand);
                        break;
                    case 13:
                        repaint();
                        break;
                    case 21:
                        // Moving to 22 before the task starts keeps the next tick from starting a
                        // second snapshot.
                        this.state = 22;
                        new TaskThread(15, this).start();
                        break;
                    case 23:
                        // Ends the loop: the camera is closed and the preview form replaces this
                        // canvas.
                        this.state = -11;
                        destroy();
                        WebClient.instance.display.setCurrent(previewForm);
                        return;
                    case 24:
                        // Once the capture has failed, only the back command is left.
                        removeCommand(this.captureCommand);
                        repaint();
                        break;
                    default:
                        break;
                }
                repaint();
            }
        } catch (Throwable tth) {
            // Any error in the loop closes the camera and returns to the main screen.
            exit();
        } finally {
            destroy();
        }
    }

    public final void startPlayer() {
        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }
        try {
            // Uses the image-capture locator when the device supports it, and otherwise the video
            // one.
            this.player = Manager.createPlayer(Device.supportsImageCapture() ? "capture://image" : "capture://video");
            this.player.realize();
            this.player.prefetch();
            this.videoControl = (VideoControl) this.player.getControl("VideoControl");
            // Draws the viewfinder straight onto this canvas, so paint's text is only seen while
            // no preview is shown.
            this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            this.videoControl.setDisplayFullScreen(true);
            this.player.start();
            this.videoControl.setVisible(true);
            this.state = 12;
        } catch (Throwable th) {
            this.state = 13;
        } finally {
            // Added whether or not the camera opened, so the user can always leave.
            this.addCommand(this.backCommand);
        }
    }

    private static void clearForm() {
        if (previewForm != null) {
            previewForm.deleteAll();
            previewForm = null;
        }
    }

    /**
     * Repeats the static initializer's steps so the statics can be set back to their starting
     * values.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("p");
        snapshot = null;
        previewForm = null;
        instance = null;
    }

    /**
     * Key events go to MultiME first; the double-underscore methods reach the superclass handlers.
     */
    public void keyPressed(int key) {
        MultiME.globalKeyPressed(this, key);
    }

    public void __keyPressed(int key) {
        super.keyPressed(key);
    }

    public void keyRepeated(int key) {
        MultiME.globalKeyRepeated(this, key);
    }

    public void __keyRepeated(int key) {
        super.keyRepeated(key);
    }

    public void keyReleased(int key) {
        MultiME.globalKeyReleased(this, key);
    }

    public void __keyReleased(int key) {
        super.keyReleased(key);
    }

    /**
     * Resets the statics like the method above, without the classLoaded call.
     */
    public static void staticSuperCleaningRoutine() {
        snapshot = null;
        previewForm = null;
        instance = null;
    }
}
