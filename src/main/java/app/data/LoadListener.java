/*
 * Callback that receives either the loaded item list or an error kind.
 */
package app.data;

import java.util.List;

public interface LoadListener<T> {

  void onSuccess(List<T> items);

  void onError(ErrorType errorType);

}
