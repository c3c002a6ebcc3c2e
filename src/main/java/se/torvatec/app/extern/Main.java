/*
 * Activity that inherits all of its behaviour from PluginHostActivity unchanged.
 */
package se.torvatec.app.extern;

import se.evrivik.lib.menu.PluginHostActivity;

public class Main extends PluginHostActivity {
}
