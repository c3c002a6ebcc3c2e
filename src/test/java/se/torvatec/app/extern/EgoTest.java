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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import se.evrivik.lib.egomfr.EgoPlayerActivity;
import se.evrivik.lib.egomfr.EgoSettingsActivity;

/** The 360° player: the Ego plugin starts EgoPlayerActivity, which plays and pauses the plugin's video and hides its controls; its settings change the scale. */
@Config(qualifiers = "w400dp-h1600dp")
public class EgoTest extends MainTestBase {

	@Test
	public void egoStartsThePlayerWhichPlaysAndTakesItsSettings() {
		tapLabel("360°");
		Intent start = shadowOf(activity).getNextStartedActivity();
		while (start != null && !EgoPlayerActivity.class.getName().equals(start.getComponent() == null ? null : start.getComponent().getClassName())) {
			start = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals("62", start.getStringExtra("se.evrivik.lib.mfr.PluginId"));

		// the device's decoder: Robolectric's media player with the clip's length
		String clip = server.baseUrl() + "/ego/clip.mp4";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(clip)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
		ActivityController<EgoPlayerActivity> playerScreen = Robolectric.buildActivity(EgoPlayerActivity.class, start).setup();
		Activity player = playerScreen.get();
		idle();
		assertTrue(visibleTexts(player.getWindow().getDecorView()).contains("360° film"));
		Button play = player.findViewById(ego.IdRes.play_button);
		assertEquals("Paus", play.getText().toString());
		// the controls hide after 5 s
		android.view.View bar = player.findViewById(ego.IdRes.button_bar);
		assertEquals(android.view.View.VISIBLE, bar.getVisibility());
		assertEquals(android.view.View.VISIBLE, player.findViewById(ego.IdRes.seek_bar_row).getVisibility());
		waitFor(() -> bar.getVisibility() == android.view.View.GONE);
		play.performClick();
		idle();
		assertEquals("Spela", play.getText().toString());
		// the seek bar spans the clip once it is prepared
		SeekBar seek = player.findViewById(ego.IdRes.seek_bar);
		assertTrue(seek.isEnabled());
		assertEquals(600, seek.getMax());

		// the settings button opens the player's settings; a new scale is used when the player returns
		player.findViewById(ego.IdRes.settings_button).performClick();
		Intent settings = shadowOf(player).getNextStartedActivity();
		assertEquals(EgoSettingsActivity.class.getName(), settings.getComponent().getClassName());
		ActivityController<EgoSettingsActivity> screen = Robolectric.buildActivity(EgoSettingsActivity.class, settings).setup();
		idle();
		((SeekBar) screen.get().findViewById(ego.IdRes.scale_bar)).setProgress(15);
		screen.get().findViewById(se.evrivik.lib.menu.R.id.actionBarLeftIcon).performClick();
		idle();
		playerScreen.pause().resume();
		assertEquals(2.0f, ((media.ShaderUtil) ReflectionHelpers.getField(player, "renderer")).getScale(), 0.001f);
	}
}
