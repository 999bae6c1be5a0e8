/*
 * Base type for UI handlers. It holds public slots for soft commands, a menu, the model and the
 * tab context, and gives do-nothing defaults that subclasses can override. canHandle refuses every
 * key and isActive always reports true. Loading the class reports "c" to MultiME, and
 * staticClinitSuperClone repeats that report.
 */
package unnamed;

import multime.MultiME;

public class BaseHandler {
	
  public SoftCommand primary = null;
  public SoftCommand secondary = null;
  public Menu menu = null;
  public AppContext model = null;
  public TabContainer context = null;
  public String label = null;
  /**
   * Starts at -1, and nothing in this class changes it; the same holds for index and count.
   */
  public short state = -1;
  public SoftCommand tertiary = null;
  public SoftCommand extra = null;
  public SoftCommand leftCommand = null;
  public SoftCommand rightCommand = null;
  public SoftCommand backCommand = null;
  public MessageBuffer mode = null;
  public int index = -1;
  public int count = -1;
  
  static {
  	MultiME.classLoaded("c");
  }
  
  public BaseHandler() {}
  
  public BaseHandler(AppContext model, TabContainer context) {
    this.model = model;
    this.context = context;
  }

  
  public void setMode(MessageBuffer buffer) {
  	
  }
  
  public void attach(SoftCommand command) {
  	
  }

  public void onData(int key, int action, int[] handled) {
  	
  }
  
  public boolean canHandle(int key, int action) {
  	return false;
  }
 
  public void onByte(byte code) {
  	
  }
  
  public void onEvent(byte code, Object element) {
  	
  }

  public boolean isActive() {
  	return true;
  }
  
  public void reset() {
  	
  }

  public boolean hasMenu() {
    return this.menu != null;
  }

  /**
   * Needs context to be non-null, and only the two-argument constructor sets it. hasMenu checks
   * menu but not context.
   */
  public void showMenu() {
    this.context.showMenu(this.menu);
  }
  
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("c");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
