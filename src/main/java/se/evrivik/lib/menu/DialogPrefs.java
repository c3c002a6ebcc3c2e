/*
 * Holds one shared DialogPrefs, created lazily on the first getInstance call; the private
 * constructor blocks any other construction.
 */
package se.evrivik.lib.menu;

import tasks.TaskInput;

public class DialogPrefs extends TaskInput
{
    static private DialogPrefs instance;

    static public DialogPrefs getInstance()
    {
        if (instance == null)
        {
            instance = new DialogPrefs();
        }

        return instance;
    }

    private DialogPrefs()
    {
    }
}
