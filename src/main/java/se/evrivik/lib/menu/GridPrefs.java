/*
 * Holds one shared GridPrefs, created lazily on the first getInstance call; the private
 * constructor blocks any other construction.
 */
package se.evrivik.lib.menu;

import tasks.TaskInput;

public class GridPrefs extends TaskInput
{
    static private GridPrefs instance;

    static public GridPrefs getInstance()
    {
        if (instance == null)
        {
            instance = new GridPrefs();
        }

        return instance;
    }

    private GridPrefs()
    {
    }
}
