package util.message;

/**
 * The position of a parser within the bounds of the text it reads.
 */
public class ParserCursor {
	private final int lowerBound;
	private final int upperBound;
	private int pos;

	public ParserCursor(final int lowerBound, final int upperBound) {
		if (lowerBound < 0 || lowerBound > upperBound) {
			throw new IndexOutOfBoundsException("Bounds " + lowerBound + ".." + upperBound);
		}
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
		this.pos = lowerBound;
	}

	public int getUpperBound() {
		return upperBound;
	}

	public int getPos() {
		return pos;
	}

	public void updatePos(final int pos) {
		if (pos < lowerBound || pos > upperBound) {
			throw new IndexOutOfBoundsException("Position " + pos + " outside " + lowerBound + ".." + upperBound);
		}
		this.pos = pos;
	}

	public boolean atEnd() {
		return pos >= upperBound;
	}
}
