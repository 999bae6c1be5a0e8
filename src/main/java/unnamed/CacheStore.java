package unnamed;

import java.util.Hashtable;

import multime.MultiME;

// Pages fetched for sub-tabs, by address, so switching back to a sub-tab needs no new fetch.
public class CacheStore {

  private static CacheStore instance;
  private Hashtable pages = new Hashtable();

  static {
    MultiME.classLoaded("CacheStore");
  }

  public static CacheStore getInstance() {
    if (instance == null) {
      instance = new CacheStore();
    }
    return instance;
  }

  public synchronized MessageBuffer get(String url) {
    return (MessageBuffer) pages.get(url);
  }

  public synchronized void put(String url, MessageBuffer page) {
    // Over 8 entries the whole cache is cleared before the put, so it holds at most 9 pages; an
    // existing address is replaced without growth.
    if (pages.size() > 8) {
      pages.clear();
    }
    pages.put(url, page);
  }

  // Empties the cache (TaskThread 27, the clear-data form's page cache choice).
  public synchronized void flush() {
    pages.clear();
    Context.collectGarbage();
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("CacheStore");
  }

  public static void staticSuperCleaningRoutine() {
    instance = null;
  }
}
