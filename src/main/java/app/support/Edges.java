/*
 * Holds four same-typed values, one per side, printed together by toString.
 */
package app.support;

public class Edges<T>
{
	public T top, left, bottom, right;

	@Override
	public String toString() {
		return "EdgeStruct{"
				+ "top:" + top + ","
				+ "left:" + left + ","
				+ "bottom:" + bottom + ","
				+ "right:" + right
				+ "}";
	}
}
