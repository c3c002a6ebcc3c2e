package media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.opengl.Matrix;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlayerMediaTest {

	@Test
	public void streamFormatChoosesThePlayer() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(StreamFormat.STREAM, StreamFormat.fromString("stream"));
		assertNull(StreamFormat.fromString("hls"));
		MediaAssetFactory factory = new MediaAssetFactory();
		assertTrue(factory.create(context, "http://127.0.0.1/clip.mp4", StreamFormat.FILE) instanceof MediaPlayerAsset);
		ExoPlayerAsset exo = (ExoPlayerAsset) factory.create(context, "http://127.0.0.1/clip.mp4", StreamFormat.STREAM);
		exo.getPlayer().release();
		assertNull(factory.create(context, "http://127.0.0.1/clip.mp4", null));
	}

	@Test
	public void playSeekAndStopChangeTheMediaPlayersState() {
		String uri = "http://127.0.0.1/clip.mp4";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(9000, 0));
		MediaPlayerAsset asset = new MediaPlayerAsset(RuntimeEnvironment.getApplication(), uri);
		List<String> events = new ArrayList<>();
		asset.setListener(new MediaAssetListener() {
			@Override
			public void onError(MediaAsset.ErrorType error) {
				events.add("error " + error);
			}

			@Override
			public void onProgress(long position, long duration) {
				events.add("progress " + position + "/" + duration);
			}

			@Override
			public void onCompleted() {
				events.add("completed");
			}

			@Override
			public void onPlaying() {
				events.add("playing");
			}
		});
		asset.start();
		ShadowLooper.idleMainLooper();
		assertTrue(asset.getPlayer().isPlaying());
		assertTrue(events.contains("playing"));
		asset.pause();
		assertEquals(false, asset.getPlayer().isPlaying());
		asset.seekTo(4500);
		ShadowLooper.idleMainLooper();
		assertEquals(4500, asset.getPlayer().getCurrentPosition());
		assertTrue(events.contains("progress 4500/9000"));
		asset.stop();
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(asset.getPlayer()).getState());
		assertEquals("completed", events.get(events.size() - 1));
	}

	@Test
	public void startAfterAPreparationErrorPlays() {
		String uri = "http://127.0.0.1/late.mp4";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(9000, -1));
		MediaPlayerAsset asset = new MediaPlayerAsset(RuntimeEnvironment.getApplication(), uri);
		List<String> events = new ArrayList<>();
		asset.setListener(new MediaAssetListener() {
			@Override
			public void onError(MediaAsset.ErrorType error) {
				events.add("error " + error);
			}

			@Override
			public void onProgress(long position, long duration) {
			}

			@Override
			public void onCompleted() {
			}

			@Override
			public void onPlaying() {
				events.add("playing");
			}
		});
		asset.start();
		shadowOf(asset.getPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(Arrays.asList("error GENERAL"), events);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(9000, 0));
		asset.start();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("error GENERAL", "playing"), events);
		assertTrue(asset.getPlayer().isPlaying());
	}

	@Test
	public void dragTurnsTheViewMatrix() {
		DisplayMetrics metrics = new DisplayMetrics();
		metrics.widthPixels = 1000;
		ShaderUtil renderer = new ShaderUtil(null, metrics);
		float[] view = new float[16];
		renderer.getViewMatrix(view);
		float[] identity = new float[16];
		Matrix.setIdentityM(identity, 0);
		assertArrayEquals(identity, view, 1e-6f);
		// half the screen's width turns the view a quarter round to the left
		renderer.rotateBy(-500, 0);
		assertEquals(90f, renderer.getYaw(), 1e-4);
		renderer.getViewMatrix(view);
		float[] forward = {0, 0, -1, 0};
		float[] seen = new float[4];
		Matrix.multiplyMV(seen, 0, view, 0, forward, 0);
		assertArrayEquals(new float[] {-1, 0, 0, 0}, seen, 1e-5f);
		// pitch stops at straight up; a larger scale turns less per pixel
		renderer.rotateBy(0, -5000);
		assertEquals(90f, renderer.getPitch(), 1e-4);
		renderer.setScale(2f);
		renderer.rotateBy(-500, 0);
		assertEquals(135f, renderer.getYaw(), 1e-4);
	}
}
