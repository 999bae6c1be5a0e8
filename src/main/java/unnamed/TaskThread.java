/*
 * Dispatches background work by a number. run switches on the type given to the constructor, casts
 * the stored task object to the class that case needs, makes one call and ends. Type 9 and any
 * type without a case do nothing, and a task of the wrong class throws a ClassCastException inside
 * this thread.
 */
package unnamed;

import multime.MultiME;

// Runs one background job, chosen by the task type, on its own thread.
public final class TaskThread extends Thread {
    /**
     * Only the cases that cast it read this; the others call static or singleton methods, so any
     * value can be passed for them.
     */
    private Object task = null;
    private int taskType = 0;

    static {
        MultiME.classLoaded("q");
    }

    public TaskThread(int taskType, Object task) {
        this.taskType = taskType;
        this.task = task;
    }

    public final void run() {
        switch (this.taskType) {
            case 0:
                ProgressListener.show();
                return;
            case 1:
                ProgressListener.hide();
                return;
            case 2:
                ProgressListener.attach((MessageBuffer) this.task);
                return;
            case 3:
                ((Preferences) this.task).load();
                return;
            case 4:
                ((Preferences) this.task).save();
                return;
            case 5:
                ((FileBrowser) this.task).finishCopy();
                return;
            case 6:
                ((FileBrowser) this.task).renameFile();
                return;
            case 7:
                ((FileBrowser) this.task).deleteFile();
                return;
            case 8:
                ProgressListener.reset();
                return;
            case 9:
                return;
            case 10:
                AppContext.runBackground();
                return;
            case 12:
                // Priority 3 is below Thread.NORM_PRIORITY (5), so this load runs at reduced
                // priority.
                setPriority(3);
                ((AppContext) this.task).loadBuffer(((AppContext) this.task).getTabContainer().currentDisplayItem());
                return;
            case 13:
                Preloader.getInstance().preload();
                return;
            case 14:
                ((PhotoCapture) this.task).startPlayer();
                return;
            case 15:
                ((PhotoCapture) this.task).takeSnapshot();
                return;
            case 19:
                Updater.getInstance().update();
                return;
            case 20:
                // Expects a three-element array: the FileBrowser, the MessageBuffer to fill and
                // the path String.
                Object[] req = (Object[]) this.task;
                ((FileBrowser) req[0]).loadDirectory((MessageBuffer) req[1], (String) req[2]);
                return;
            case 23:
                setPriority(3);
                ((Preferences) this.task).apply();
                return;
            case 26:
                // An exception during reset or restart ends the thread quietly, and restart is
                // skipped if reset fails.
                try {
                    AppContext.getInstance().session.reset();
                    AppContext.getInstance().session.restart(true, false);
                    return;
                } catch (Exception e) {
                    return;
                }
            case 27:
                CacheStore.getInstance().flush();
                return;
            case 28:
                DataStore.getInstance().flush();
                return;
            default:
                return;
        }
    }

    /**
     * Repeats the static initializer's call.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("q");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
