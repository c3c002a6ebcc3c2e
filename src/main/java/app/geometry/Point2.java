/*
 * Immutable point of two doubles whose toString prints both coordinates.
 */
package app.geometry;

public class Point2
{
	public final double x;
	public final double y;

	public Point2(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString()
	{
		return "Point{" +
				"x=" + x +
				", y=" + y +
				'}';
	}
}
