/*
 * Callbacks for setting a screen's title and the target of its back action.
 */
package se.evrivik.lib.menu;

public interface Navigation
{
    void setTitle(String title);

    void setBackTarget(BackTarget backTarget);

    enum BackTarget
    {
        Default,
        Home,
        Back,
    }
}
