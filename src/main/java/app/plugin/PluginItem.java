/*
 * Represents an image download as a Transaction, with its result kept as ImageData decoded from
 * bytes. ImageBinder is a TransactionFilter that responds to each transaction callback: it shows a
 * placeholder when execution starts, then the bitmap or an empty image when a response or data
 * arrives. It stores the data on the PluginItem and notifies an optional BindListener. bind() sets
 * up a view from the item's current state, and it enqueues items that have not started yet, so a
 * later response updates the view through the filter callbacks.
 */
package app.plugin;

import app.transaction.Guid;
import app.transaction.Payload;
import app.transaction.Transaction;
import app.transaction.TransactionFilter;
import app.transaction.TransactionResult;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;

import se.evrivik.lib.menu.MfrApplication;

/**
 * Transaction carrying a plugin's image data.
 */
public class PluginItem extends Transaction {

  /**
   * Null until a response or data payload arrives through ImageBinder; both the binder and bind()
   * read it to choose between showing a bitmap and a fallback resource.
   */
  private ImageData data;

  public PluginItem(
      final Guid guid,
      final Map<String, String> headers,
      final List<TransactionFilter> filters,
      CacheMode cacheMode) {
    super(guid, headers, filters, cacheMode);
  }

  public ImageData getData() {
    return data;
  }

  public void setData(ImageData data) {
    this.data = data;
  }

  public interface BindListener {

    public void onBound(PluginItem listItem, ImageData data);
  }

  /**
   * Transaction filter used to bind plugin items with views.
   */
  public static class ImageBinder implements TransactionFilter {

    private final BindListener listener;
    private final int placeholderResId;
    private final int errorResId;
    private final int emptyResId;
    /**
     * May be null. Only an ImageView is updated, and any other view type is left unchanged by
     * setBitmap and setResource.
     */
    private final View view;

    /**
     * Creates a binder that also updates the given view.
     */
    public ImageBinder(
        final int placeholderResId,
        final int emptyResId,
        final int errorResId,
        final BindListener listener,
        final View view) {
      this.errorResId = errorResId;
      this.placeholderResId = placeholderResId;
      this.emptyResId = emptyResId;
      this.listener = listener;
      this.view = view;
    }

    /**
     * Creates a binder without a view.
     */
    public ImageBinder(
        final int placeholderResId,
        final int emptyResId,
        final int errorResId,
        final BindListener listener) {
      this(placeholderResId, emptyResId, errorResId, listener, null);
    }

    /**
     * Accepts all requests.
     *
     * @param t Transaction being sent.
     */
    @Override
    public boolean acceptRequest(final Transaction t) {
      return true;
    }

    /**
     * Sets the placeholder if a view is configured.
     *
     * @param t Transaction executing.
     */
    @Override
    public boolean acceptTransaction(final Transaction t) {
      // Shows the placeholder when the transaction starts executing. It always returns true, so it
      // never stops the transaction.
      boolean result = true;
      if (view != null) {
        setResource(placeholderResId, view);
      }
      return result;
    }

    /**
     * Sets the data as the icon if the data type is {@link ImageData}.
     *
     * @param t Transaction executing.
     * @param result Result from the transaction.
     */
    @Override
    public boolean acceptResponse(final Transaction t, final TransactionResult result) {

      boolean lResult = true;

      // Ignores transactions that are not PluginItems, null results and non-ImageData payloads.
      // Data is stored and the listener is notified even when the result failed; only the view
      // then shows the empty resource instead of the bitmap. It always returns true.
      if ((t instanceof PluginItem)) {

        final PluginItem transaction = (PluginItem) t;
        if (result != null) {
          if (result.getData() instanceof PluginItem.ImageData) {

            final PluginItem.ImageData data = (PluginItem.ImageData) result.getData();
            if (data != null) {
              transaction.setData(data);
              if (view != null) {
                if (result.isSuccess()) {
                  setBitmap(data.getBitmap(), view);
                } else {
                  setResource(emptyResId, view);
                }
              }

              if (listener != null) {
                listener.onBound(transaction, data);
              }
            }
          }
        }
      }
      return lResult;
    }

    /**
     * Sets the data as the icon.
     *
     * @param t Transaction executing.
     * @param p Payload to set.
     */
    @Override
    public boolean acceptData(final Transaction t, final Payload p) {

      // Unlike acceptResponse, it does not check success, so any ImageData payload is shown as the
      // bitmap directly.
      boolean lResult = true;
      if (t instanceof PluginItem) {
        if (p instanceof PluginItem.ImageData) {
          PluginItem li = (PluginItem) t;
          PluginItem.ImageData data = (PluginItem.ImageData) p;

          li.setData(data);

          if (view != null) {
            setBitmap(data.getBitmap(), view);
          }

          if (listener != null) {
            listener.onBound(li, data);
          }
        }
      }
      return lResult;
    }

    public void setBitmap(final Bitmap bitmap, final View v) {
      if (v instanceof ImageView) {
        ((ImageView) v).setImageBitmap(bitmap);
      }
    }

    public void setResource(final int resId, final View v) {
      if (v instanceof ImageView) {
        // A resource id of 0 clears the image by setting a null bitmap, rather than loading
        // resource 0.
        if (resId == 0) {
          setBitmap(null, v);
        } else {
          ((ImageView) v).setImageResource(resId);
        }
      }
    }

    /**
     * Performs initial binding of the icon.
     *
     * @param item Icon bound.
     */
    public void bind(final PluginItem item, final View v) {

      // A null item shows the error resource and starts no request.
      if (item == null) {
        // no item, show the error resource
        setResource(errorResId, v);
      } else {
        // Locks the item so that its state and data are read together.
        synchronized (item) {
          switch (item.getState()) {
            case TX_INITIAL:
              // There is no break after enqueue, so a newly started item falls through to the
              // pending case and shows its current data or the placeholder.
              MfrApplication.getInstance().getRequestQueue().enqueue(item);
            case TX_PENDING:
            case TX_EXECUTING:
              if (item.getData() != null) {
                setBitmap(item.getData().getBitmap(), v);
              } else {
                setResource(placeholderResId, v);
              }
              break;
            case TX_COMPLETE:
              if (item.getData() != null) {
                setBitmap(item.getData().getBitmap(), v);
              } else {
                setResource(emptyResId, v);
              }
              break;
            case TX_DISCARDED:
              setResource(errorResId, v);
              break;
            // An item on hold with no data leaves the view as it was.
            case TX_ON_HOLD:
              if (item.getData() != null) {
                setBitmap(item.getData().getBitmap(), v);
              }
              break;
            default:
              // unexpected state
              break;
          }
        }
      }
    }
  }

  public static class ImageData implements Payload {

    private final byte[] bytes;
    private final Bitmap bitmap;

    /**
     * Decodes eagerly in the constructor. Null bytes give a null bitmap, and bytes that
     * BitmapFactory cannot decode also give null, which setBitmap shows as an empty image.
     */
    public ImageData(final byte[] bytes) {
      this.bytes = bytes;
      if (bytes != null) {
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      } else {
        bitmap = null;
      }
    }

    public Bitmap getBitmap() {
      return bitmap;
    }

    public byte[] getBytes() {
      return bytes;
    }
  }

}
