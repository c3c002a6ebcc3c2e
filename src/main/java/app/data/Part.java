/*
 * One multipart body piece that writes its bytes and reports their count.
 */
package app.data;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

public interface Part extends Closeable {

  void writeTo(OutputStream stream) throws IOException;

  long getLength();

}
