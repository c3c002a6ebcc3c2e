package app.util;

import java.util.Iterator;
import java.util.List;

/**
 * Keeps the items of a list that it accepts.
 */
public abstract class ItemFilter<T>
{
	public abstract boolean accept(T item);

	/**
	 * Removes the items this filter rejects from the list, in place.
	 */
	public void apply(List<T> items)
	{
		for (Iterator<T> it = items.iterator(); it.hasNext(); )
		{
			if (!accept(it.next()))
			{
				it.remove();
			}
		}
	}
}
