package app.stream;

import java.io.IOException;
import java.util.List;

import app.data.DataFactory;

/**
 * Parses a whole response text into items.
 */
public interface StreamDataFactory<T> extends DataFactory<T> {

    List<T> parse(String data) throws IOException;
}
