package unnamed;

import multime.MultiME;

public class BaseHandler {
	
  public Command2 primary = null;
  public Command2 secondary = null;
  public Menu owner = null;
  public AppContext model = null;
  public ItemList context = null;
  public String label = null;
  public short state = -1;
  public Command2 tertiary = null;
  public Command2 extra = null;
  public MessageBuffer mode = null;
  public int index = -1;
  public int count = -1;
  
  static {
  	MultiME.classLoaded("c");
  }
  
  public BaseHandler() {}
  
  public BaseHandler(AppContext model, ItemList context) {
    this.model = model;
    this.context = context;
  }

  
  public void setMode(MessageBuffer buffer) {
  	
  }
  
  public void attach(Command2 command) {
  	
  }

  public void onData(int x, int y, int[] pixels) {
  	
  }
  
  public boolean canHandle(int identifier, int payload) {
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
  
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("c");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
