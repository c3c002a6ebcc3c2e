/*
 * Holds the item list for one data class, fills it through a task that subclasses create, and
 * answers listeners. startLoad records the URI and sets the loading flag. The task reports through
 * loadListener, which merges results into items, clears the flag and releases listeners queued
 * during the load. Listeners added while idle get the current items at once.
 */
package app.data;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import app.parse.JobParser;
import app.parse.UriDataLoader;
import app.stream.StreamDataFactory;
import app.stream.StreamDataLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class DataLoader<T> {

  protected final List<LoadListener<T>> pendingListeners = new ArrayList<LoadListener<T>>();
  private static final HashMap<Class<?>, DataLoader<?>> loaders = new HashMap<Class<?>, DataLoader<?>>();
  protected final Class<? extends T> dataClass;
  protected final List<T> items = new ArrayList<T>();
  protected final List<T> pendingItems = new ArrayList<T>();
  protected final LoadListener<T> loadListener;
  protected final CacheStore config;
  protected final Context context;
  protected AsyncTask<?, ?, ?> task;
  protected boolean replaceContents;
  protected boolean loading;
  protected Uri uri;

  @SuppressWarnings("unchecked")
  public static <DataType> DataLoader<DataType> getLoader(Context context, Class<? extends DataType> dataClass, DataFactory<DataType> factory, CacheStore config) {
    DataLoader<DataType> loader = (DataLoader<DataType>) loaders.get(dataClass);
    if (loader == null) {
      if (factory instanceof JobParser) {
        JobParser<DataType> jobParser = (JobParser<DataType>) factory; 
        loader = new UriDataLoader<DataType>(context, dataClass, jobParser, config);
      } else if (factory instanceof StreamDataFactory<?>) {
        StreamDataFactory<DataType> streamParser = (StreamDataFactory<DataType>) factory;
        loader = new StreamDataLoader<DataType>(context, dataClass, streamParser, config);
      } else {
        throw new IllegalArgumentException("Unknown data factory type: " + factory.getClass().getName());
      }
      loaders.put(dataClass, loader);
    }
    return loader;
  }

  protected DataLoader(Context context, Class<? extends T> dataClass, CacheStore config) {
    this.context = context;
    this.dataClass = dataClass;
    this.config = config;
    loadListener = createListener();
  }

  /**
   * Delivers an empty result through loadListener with replaceContents set, so the merge does not
   * clear items and waiting listeners are called with the current list.
   */
  public void cancel() {
    if (task != null) {
      task.cancel(true);
      task = null;
    }
    replaceContents = true;
    loadListener.onSuccess(new ArrayList<T>());
    loading = false;
  }

  /**
   * The listener gets the live items list, not a copy. While a load runs it is queued and called
   * when the load ends; otherwise it is called at once on the caller's thread.
   */
  public void addListener(LoadListener<T> listener) {
    if (loading) {
      pendingListeners.add(listener);
    } else {
      listener.onSuccess(items);
    }
  }

  /**
   * A listener still queued for the running load is dropped, so it is not called when the load ends.
   */
  public void removeListener(LoadListener<T> listener) {
    pendingListeners.remove(listener);
  }

  /**
   * A linear scan that returns the first Identifiable item whose id equals the given one. Items
   * that are not Identifiable are never matched.
   */
  public T findById(String id) {
    for (T item : items) {
      if (item instanceof Identifiable) {
        String itemId = ((Identifiable) item).getId();
        if (itemId.equals(id)) {
          return item;
        }
      }
    }
    return null;
  }

  /**
   * Requesting the URI that is already loading does nothing, while a different URI during a load
   * is refused. pendingItems is cleared so this load's results are not mixed with the previous
   * load's.
   */
  protected void startLoad(Uri uri, CachePolicy interceptor, boolean replace) {
    if (uri == null) {
      throw new NullPointerException("Invalid URI: null");
    }
    if (isLoading()) {
      if (uri.equals(this.uri)) {
        return;
      } else {
        throw new IllegalStateException("Cannot change URI while loading; old: " + this.uri + ", new: " + uri);
      }
    }
    this.uri = uri;
    this.replaceContents = replace;
    loading = true;
    pendingItems.clear();
    task = createTask(uri, loadListener, config, interceptor);
  }

  /**
   * Items already present with the same id absorb the new data through copyFrom and keep their
   * instance. When replaceContents is false, the list is cleared first and rebuilt from the merged
   * result. When it is true, new items are added only if the list is empty.
   */
  @SuppressWarnings("unchecked")
  protected void mergeItems(List<T> newItems) {
    // Example with replaceContents false: items [a1] and new items [a1', b2] leave a1 updated from
    // a1' and items equal to [a1, b2], in the order of newItems.
    List<T> tempItems = new ArrayList<T>();
    for (T newItem : newItems) {
      if (newItem instanceof Identifiable) {
        Identifiable identifiable = (Identifiable) newItem;
        Identifiable existing = (Identifiable) findById(identifiable.getId());
        if (existing != null) {
          existing.copyFrom(newItem);
          tempItems.add((T) existing);
        } else {
          tempItems.add(newItem);
        }
      } else {
        tempItems.add(newItem);
      }
    }
    if (!replaceContents) {
      items.clear();
    }
    if (items.isEmpty()) {
      items.addAll(tempItems);
    }
  }

  private LoadListener<T> createListener() {
    LoadListener<T> listener = new LoadListener<T>() {

      // Results build up in pendingItems across calls during one load, and the whole accumulated
      // list is merged each time. The queue is copied and cleared, and loading is reset, before
      // any callback, so a listener may add listeners or start a new load from within onSuccess.
      public void onSuccess(List<T> items) {
        pendingItems.addAll(items);
        mergeItems(pendingItems);
        List<LoadListener<T>> copy = new ArrayList<LoadListener<T>>();
        copy.addAll(pendingListeners);
        pendingListeners.clear();
        loading = false;
        for (LoadListener<T> listener : copy) {
          listener.onSuccess(DataLoader.this.items);
        }
      }

      // Errors leave items untouched, and queued listeners are released the same way as on
      // success.
      public void onError(ErrorType error) {
        List<LoadListener<T>> copy = new ArrayList<LoadListener<T>>();
        copy.addAll(pendingListeners);
        pendingListeners.clear();
        loading = false;
        for (LoadListener<T> listener : copy) {
          listener.onError(error);
        }
      }

    };
    return listener;
  }

  protected abstract AsyncTask<?, ?, ?> createTask(Uri uri, LoadListener<T> listener, CacheStore config, CachePolicy interceptor);

  public List<T> getItems() {
    return items;
  }

  public Uri getUri() {
    return uri;
  }

  public boolean isLoading() {
    return loading;
  }

  public void load(Uri uri, CachePolicy interceptor) {
    startLoad(uri, interceptor, false);
  }

}
