package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import se.evrivik.lib.egomfr.EgoPlayerActivity;

/** The 360° player: the Ego plugin starts EgoPlayerActivity, which plays and pauses the plugin's video. */
@Config(qualifiers = "w400dp-h1600dp")
public class EgoTest extends MainTestBase {

	@Test
	public void egoStartsThePlayerWhichPlaysPausesAndSeeks() {
		tapLabel("360°");
		Intent start = shadowOf(activity).getNextStartedActivity();
		while (start != null && !EgoPlayerActivity.class.getName().equals(start.getComponent() == null ? null : start.getComponent().getClassName())) {
			start = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals("62", start.getStringExtra("se.evrivik.lib.mfr.PluginId"));

		// the device's decoder: Robolectric's media player with the clip's length
		String clip = server.baseUrl() + "/ego/clip.mp4";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(clip)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
		Activity player = Robolectric.buildActivity(EgoPlayerActivity.class, start).setup().get();
		idle();
		assertTrue(visibleTexts(player.getWindow().getDecorView()).contains("360° film"));
		Button play = player.findViewById(ego.IdRes.play_button);
		assertEquals("Paus", play.getText().toString());
		play.performClick();
		idle();
		assertEquals("Spela", play.getText().toString());
		// the seek bar spans the clip once it is prepared
		SeekBar seek = player.findViewById(ego.IdRes.seek_bar);
		assertTrue(seek.isEnabled());
		assertEquals(600, seek.getMax());
	}
}
