package app.data;

import java.util.List;

/**
 * A LoadListener for callers that only care about the loaded items: onSuccess hands them to
 * onLoaded, and errors are ignored unless onError is overridden.
 */
public abstract class LoadCallback<T> implements LoadListener<T> {

  @Override
  public void onSuccess(List<T> items) {
    onLoaded(items);
  }

  public void onLoaded(List<T> items) {}

  @Override
  public void onError(ErrorType errorType) {}

}
