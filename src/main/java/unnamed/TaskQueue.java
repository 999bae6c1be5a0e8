/*
 * Runs a session's tasks in FIFO order. enqueue adds to pending under its lock, and runNext takes
 * the oldest task, executes it and keeps it in waiting while it is neither done nor expired. A
 * ServiceException goes to the session's handleError, and other exceptions are dropped.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

public final class TaskQueue {
  /**
   * Holds tasks that already ran once but are not yet done or expired. Such tasks are pruned on
   * each enqueue.
   */
  final Vector waiting = new Vector();
  private final Vector pending = new Vector();
  public Session client;
  PacketProcessor handler;
  public boolean ready = false;
  public Connection dispatcher;
  
  static {
  	MultiME.classLoaded("bz");
  }
 
  public TaskQueue(Session client) {
  	this.client = client;
  }
        
  public final void enqueue(Task task) {
  	task.link = this;
  	synchronized(pending) {
  		// Iterates backwards so that a removal does not shift the indices still to be visited.
  		for(int i = waiting.size() - 1; i >= 0; i--) {
  			Task entry = (Task)waiting.elementAt(i);
  			if(entry.isDone() || entry.isExpired()) {
  				waiting.removeElementAt(i);
  			}
  		}
  		pending.addElement(task);
  	}
  }
  
  public final void reportError(ServiceException exception) {
  	if(null != client) {
  		client.handleError(exception);
  	}
  }
  
  private Task poll() {
  	Task value = null;
  	synchronized(pending) {
  		if(0 < pending.size()) {
  			value = (Task)pending.elementAt(0);
  			pending.removeElementAt(0);
  		}
  	}
  	return value;
  }
  
  /**
   * Returns false only when pending is empty, so a caller can loop until it gets false.
   */
  public final boolean runNext() {
  	Task task;
  	if(null == (task = poll())) {
  		return false;
  	}
  	
  	try {
  		task.execute();
  	} catch(ServiceException exception) {
  		reportError(exception);
  	} catch(java.lang.Exception e) {
  	}
  	
  	if(!task.isDone() && !task.isExpired()) {
  		waiting.addElement(task);
  	}
  	return true;
  }
  
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bz");
	}

	public static void staticSuperCleaningRoutine() {
	}
  
}
