package app.plugin;

import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.transaction.Guid;
import app.transaction.Transaction;

/** A plugin refreshed from a new list with other images hands the image loaders' listeners to the new loads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PluginInfoTest {

    static PluginInfo plugin(String image) throws Exception {
        PluginInfo info = new PluginInfo(new JSONObject("{\"Plugin\":{\"id\":\"7\",\"initial_favorite\":0,\"locked_favorite\":0,"
                + "\"home_screen\":0,\"start_screen\":0,\"appearance\":0},\"IconImage\":{\"imageurl\":\"" + image + "\"},"
                + "\"BackgroundImage\":{\"imageurl\":\"" + image + "\"},\"Pluginvalue\":[]}"), Uri.parse("https://kommun.example/img"));
        Guid tag = Guid.create("mfr", "tx");
        info.setPrimaryValues(new PluginItem(tag, new HashMap<>(), null, Transaction.CacheMode.TX_CACHE_AND_SERVER));
        info.setSecondaryValues(new PluginItem(tag, new HashMap<>(), null, Transaction.CacheMode.TX_CACHE_AND_SERVER));
        return info;
    }

    @Test
    public void changedImagesKeepTheirLoadersFilters() throws Exception {
        PluginInfo shown = plugin("old.png");
        PluginItem.ImageBinder icon = new PluginItem.ImageBinder(0, 0, 0, null);
        PluginItem.ImageBinder background = new PluginItem.ImageBinder(0, 0, 0, null);
        shown.getPrimaryValues().getFilters().add(icon);
        shown.getSecondaryValues().getFilters().add(background);

        assertTrue(shown.updateFrom(plugin("new.png")));
        assertTrue(shown.getPrimaryValues().getFilters().contains(icon));
        assertTrue(shown.getSecondaryValues().getFilters().contains(background));
    }
}
