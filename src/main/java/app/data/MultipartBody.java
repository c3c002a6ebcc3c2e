/*
 * An ordered list of parts for a multipart request. Iteration follows insertion order, and
 * getTotalLength sums each part's getLength.
 */
package app.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultipartBody implements Iterable<Part> {

	private final List<Part> parts = new ArrayList<Part>();

	public MultipartBody() {}

	public long getTotalLength() {
		long length = 0;
		for (Part part : parts) {
			length += part.getLength();
		}
		return length;
	}

	/**
	 * Copies the list, not the parts, so both bodies share the same Part objects.
	 */
	public MultipartBody(MultipartBody body) {
		parts.addAll(body.parts);
	}

	public void addPart(Part part) {
		parts.add(part);
	}

	@Override
	public Iterator<Part> iterator() {
		return parts.iterator();
	}

	public int size() {
		return parts.size();
	}

}
