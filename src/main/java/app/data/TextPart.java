/*
 * A text form field for a multipart body. It writes a header naming the field with a text/plain
 * Content-Type and its charset, followed by the encoded value.
 */
package app.data;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class TextPart implements Part {

  private final Charset charset;
  private final String value;
  private final String name;

  public TextPart(String name, String value, Charset charset) {
    this.name = name;
    this.value = value;
    this.charset = charset;
  }

  @Override
  public void close() {}

  private byte[] encode(String string, Charset charset) {
    // A null charset falls back to the platform default. The header always uses the default, while
    // the value uses the part's charset.
    return charset == null ? string.getBytes() : string.getBytes(charset);
  }

  private byte[] buildHeader() {
    StringBuilder builder = new StringBuilder();
    builder.append("Content-Disposition: form-data; name=\"");
    builder.append(name);
    builder.append("\"\r\nContent-Type: text/plain; charset=");
    builder.append(charset.name().toLowerCase());
    builder.append("\r\n\r\n");
    return encode(builder.toString(), null);
  }

  @Override
  public void writeTo(OutputStream stream) throws IOException {
    try {
      stream.write(buildHeader());
      stream.write(encodeValue());
    } finally {
      stream.flush();
    }
  }

  private byte[] encodeValue() {
    return encode(value, charset);
  }

  /**
   * Counts encoded bytes, not characters, so the value é in UTF-8 adds 2.
   */
  @Override
  public long getLength() {
    return buildHeader().length + encodeValue().length;
  }

}
