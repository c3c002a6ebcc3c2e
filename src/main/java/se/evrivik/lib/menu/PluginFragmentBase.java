package se.evrivik.lib.menu;

import app.plugin.PluginInfo;

public class PluginFragmentBase<T extends PluginInfo> extends BasePluginFragment<T> implements
    NewsDetailsContract {

}
