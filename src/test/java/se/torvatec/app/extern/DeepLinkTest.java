package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import app.plugin.PluginInfo;
import se.evrivik.lib.menu.ViewIds;

/** A deep link (Main's intent data) opens the plugin it names, with its other query values as arguments. */
public class DeepLinkTest extends MainTestBase {

	@Rule
	public TestName testName = new TestName();

	@Override
	protected Intent launchIntent() {
		if (testName.getMethodName().equals("aLinkWithAnEmptyViewTypeStillOpensThePlugin")) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse("kommun://plugin?type=internal&guid=services-list&view_type="));
		}
		// type in lower case, the guid of the services list, and a category argument that wins over the plugin's own
		return new Intent(Intent.ACTION_VIEW, Uri.parse("kommun://plugin?type=internal&guid=services-list&category_name=utflykt"));
	}

	@Test
	public void opensTheLinkedPluginWithTheLinksArguments() {
		waitFor(() -> visibleTexts().contains("Badplatser"));
		assertTrue(visibleTexts().toString(), visibleTexts().contains("Tjänstelista"));
		AbsListView list = activity.findViewById(ViewIds.LIST_VIEW);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof PluginInfo) {
				labels.add(((PluginInfo) list.getAdapter().getItem(i)).getIconLabel());
			}
		}
		assertEquals(List.of("Badplatser"), labels);
	}

	@Test
	public void aLinkWithAnEmptyViewTypeStillOpensThePlugin() {
		waitFor(() -> visibleTexts().contains("Tömningsdagar och återvinning"));
		assertTrue(visibleTexts().toString(), visibleTexts().contains("Tjänstelista"));
	}
}
