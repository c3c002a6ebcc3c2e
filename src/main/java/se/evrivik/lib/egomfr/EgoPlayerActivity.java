/*
 * Plays either a video asset or a streamed image source chosen from a plugin's settings, drawing
 * it through a renderer on a surface view placed first among the frame container's children.
 * onCreate resolves the plugin, binds and sizes the views, then builds the video or image pipeline
 * and starts playback. AssetPlayer and StreamController receive media callbacks and update the
 * seek bar, the messages and the keep-screen-on flag. The flags playing, ended, wasPlaying and
 * controlsVisible link the buttons, the lifecycle methods and the seek handling. One Timer runs
 * the auto-hide of the controls and a loading-timeout message, and both tasks post their work back
 * to a view so it runs on the main thread.
 */
package se.evrivik.lib.egomfr;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ego.DimenRes;
import ego.IdRes;
import ego.LayoutRes;
import ego.StringRes;

import java.util.Timer;
import java.util.TimerTask;

import media.BitmapSource;
import media.MediaAsset;
import media.MediaAssetFactory;
import media.MediaAssetListener;
import media.MediaSource;
import media.MediaStreamListener;
import media.PlayerSurfaceView;
import media.ShaderUtil;
import media.StreamFormat;
import media.UrlMediaStream;

import se.evrivik.lib.menu.MfrApplication;

public class EgoPlayerActivity extends androidx.appcompat.app.AppCompatActivity
	implements SeekBar.OnSeekBarChangeListener
{
	/**
	 * Watches touches on their way to its children so that a new finger going down brings the
	 * controls back, while the event itself is never consumed.
	 */
	public static class FrameContainer extends RelativeLayout
	{
		private EgoPlayerActivity activity;

		private boolean isTouchDown(MotionEvent ev)
		{
			// Masking drops the pointer-index bits, so ACTION_POINTER_DOWN matches for any finger
			// and not only the first.
			int action = ev.getAction() & MotionEvent.ACTION_MASK;
			return (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) &&
					ev.findPointerIndex(0) != MotionEvent.INVALID_POINTER_ID;
		}

		public FrameContainer( Context context, AttributeSet attrs )
		{
			super(context, attrs);
		}

		private void setPlayerActivity( EgoPlayerActivity activity )
		{
			this.activity = activity;
		}

		@Override
		public boolean onInterceptTouchEvent( MotionEvent ev )
		{
			if( isTouchDown(ev) )
			{
				// activity is set by initViews through setPlayerActivity; a touch that arrives
				// before then would find it null.
				activity.showControls();
			}
			// Returning false lets the touch continue to the children, so buttons and the seek bar
			// still react to the same tap.
			return false;
		}
	}

	/**
	 * Wraps a URL image stream; its callbacks are posted with runOnUiThread before they touch
	 * views.
	 */
	public class StreamController
		implements MediaStreamListener
	{
		private final BitmapSource streamSource;

		@Override
		public void onError( final BitmapSource.ErrorType error )
		{
			runOnUiThread(new Runnable() {

				@Override
				public void run()
				{
					error.ordinal();
					// Every error type leads to the same generic loading-error text.
					showMessage(StringRes.error_loading);
				}
			});
		}

		@Override
		public void onStarted()
		{
			runOnUiThread(new Runnable() {

				@Override
				public void run()
				{
					hideMessage();
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		}

		public StreamController( String uri )
		{
			this.streamSource = new UrlMediaStream(uri);
			this.streamSource.setListener(this);
		}

		public BitmapSource getStream()
		{
			return streamSource;
		}
	}

	/**
	 * Owns the video asset built for a URI and stream format, and forwards the asset's events to
	 * the activity's UI state.
	 */
	public class AssetPlayer
		implements MediaAssetListener
	{
		private final MediaAsset asset;

		@Override
		public void onError( final MediaAsset.ErrorType error )
		{
			runOnUiThread(new Runnable() {

				@Override
				public void run()
				{
					switch( error )
					{
						case BAD_FORMAT:
							showMessage(StringRes.bad_format);
							break;

						default:
							showMessage(StringRes.error_loading);
							break;
					}
				}
			});
		}

		@Override
		public void onProgress( final long position, final long duration )
		{
			runOnUiThread(new Runnable() {

				@Override
				public void run()
				{
					// The seek bar works in steps of 100 player units: a duration of 125000 and a
					// position of 30000 give a max of 1250 and a progress of 300.
					// onStopTrackingTouch multiplies by 100 again, so seeks land on multiples of
					// 100.
					seekBar.setMax((int) (duration / 100));
					seekBar.setProgress((int) (position / 100));
				}
			});
		}

		public AssetPlayer( String uri, StreamFormat format )
		{
			MediaAssetFactory factory = new MediaAssetFactory();
			MediaAsset as;

			as = factory.create(getApplicationContext(), uri, format);
			// The factory returns null for a format it cannot handle; this becomes an
			// IllegalArgumentException, which setupVideo catches and shows as a loading error.
			if( as == null )
			{
				throw new IllegalArgumentException("Failed creating video asset with stream format: " + format);
			}
			this.asset = as;
			this.asset.setListener(this);
		}

		@Override
		public void onCompleted()
		{
			// onPlaybackEnded checks the ended flag, so repeated completion events act only once
			// until onPlaying clears it.
			onPlaybackEnded();
		}

		public void pause()
		{
			this.asset.pause();
		}

		@Override
		public void onPlaying()
		{
			playing = true;
			// Clearing ended re-arms onPlaybackEnded for the next completion; cancelMessage stops
			// the loading-timeout text from appearing after playback has begun.
			ended = false;
			cancelMessage();
			hideMessage();
			hideProgress();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setPlayText(true);
			// The play button and the seek bar stay disabled from onCreate until the asset reports
			// that it is playing.
			playButton.setEnabled(true);
			seekBar.setEnabled(true);
		}

		public void play()
		{
			this.asset.start();
		}

		public void seekTo( long arg )
		{
			this.asset.seekTo(arg);
		}

		public void stop()
		{
			this.asset.stop();
		}

		public MediaAsset getAsset()
		{
			return this.asset;
		}
	}

	/**
	 * Pixel difference between the real display size and the usable size, used to detect system
	 * bars and to size padding around them.
	 */
	private class InsetSize
	{
		int widthDiff;
		int heightDiff;

		boolean hasInsets()
		{
			return this.widthDiff > 0 || this.heightDiff > 0;
		}
	}

	/**
	 * Keeps the control overlay clear of the navigation bar when the system bars change or the
	 * configuration changes.
	 */
	private class SystemUiListener
			implements View.OnSystemUiVisibilityChangeListener
	{
		private final int bottomPadding;
		private final int leftPadding;
		private final int rightPadding;
		private final int topBarRightPadding;
		private final int seekRightPadding;
		private final int buttonRightPadding;

		/**
		 * Height wins when both differences are positive: a bottom bar adds its height to the
		 * overlay's bottom padding and resets the right paddings to their base values. A side bar
		 * of, say, 126 px with a base left padding of 16 gives an overlay left padding of 142, and
		 * the same amount is added on the right. When both differences are zero, nothing is
		 * changed.
		 */
		void reapplyPadding()
		{
			InsetSize insets;

			insets = getInsetSize();
			if( insets.heightDiff > 0 )
			{
				overlay.setPadding(this.leftPadding, overlay.getPaddingTop(), this.rightPadding,
						this.bottomPadding + insets.heightDiff);
				topBar.setPadding(topBar.getPaddingLeft(), topBar.getPaddingTop(), this.topBarRightPadding,
						topBar.getPaddingBottom());
				seekBarRow.setPadding(seekBarRow.getPaddingLeft(), seekBarRow.getPaddingTop(), this.seekRightPadding,
						seekBarRow.getPaddingBottom());
				buttonBar.setPadding(buttonBar.getPaddingLeft(), buttonBar.getPaddingTop(), this.buttonRightPadding,
						buttonBar.getPaddingBottom());
			}
			else if( insets.widthDiff > 0 )
			{
				overlay.setPadding(this.leftPadding + insets.widthDiff, overlay.getPaddingTop(),
						this.rightPadding + insets.widthDiff, this.bottomPadding);
				topBar.setPadding(topBar.getPaddingLeft(), topBar.getPaddingTop(),
						this.topBarRightPadding + insets.widthDiff, topBar.getPaddingBottom());
				seekBarRow.setPadding(seekBarRow.getPaddingLeft(), seekBarRow.getPaddingTop(),
						this.seekRightPadding + insets.widthDiff, seekBarRow.getPaddingBottom());
				buttonBar.setPadding(buttonBar.getPaddingLeft(), buttonBar.getPaddingTop(),
						this.buttonRightPadding + insets.widthDiff, buttonBar.getPaddingBottom());
			}
		}

		/**
		 * The base paddings are read once, so each reapply adds the insets to the layout's own
		 * values instead of stacking them. This needs initViews to have run first.
		 */
		SystemUiListener()
		{
			this.bottomPadding = overlay.getPaddingBottom();
			this.leftPadding = overlay.getPaddingLeft();
			this.rightPadding = overlay.getPaddingRight();
			this.topBarRightPadding = topBar.getPaddingRight();
			this.seekRightPadding = seekBarRow.getPaddingRight();
			this.buttonRightPadding = buttonBar.getPaddingRight();
		}

		@Override
		public void onSystemUiVisibilityChange( int this_visibility )
		{
			int changed;

			// XOR with the previous flags isolates the bits that flipped, for example
			// HIDE_NAVIGATION present before and absent now.
			changed = lastUiVisibility ^ this_visibility;
			lastUiVisibility = this_visibility;
			// The navigation bar has just been revealed, usually by a user swipe, so the controls
			// come back with it.
			if( (changed & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 &&
					(this_visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 )
			{
				showControls();
			}
			else if( (this_visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 )
			{
				// The bar is hidden now, so the padding is recomputed for the current insets.
				reapplyPadding();
			}
		}
	}

	private EgoPlugin plugin;
	private MediaSource source;
	private ShaderUtil renderer;
	private AssetPlayer player;
	private StreamController stream;
	private PlayerSurfaceView surfaceView;
	/**
	 * Set true by initViews; onCreate then disables the play button and starts playback.
	 */
	private boolean loading;
	/**
	 * From the plugin; when false the top bar stays hidden whatever is requested.
	 */
	private boolean controlsEnabled;
	private boolean overlayEnabled;
	/**
	 * Set when onPause pauses a playing video so that onResume can start it again; it is also kept
	 * across recreation through ARG_WAS_PLAYING.
	 */
	private boolean wasPlaying;
	private boolean playing;
	private boolean ended;
	/**
	 * Set by setFullscreen; true locks landscape, puts the renderer into fullscreen and switches
	 * the labels of both mode buttons.
	 */
	protected boolean controlsVisible;
	private Timer timer;
	private TimerTask hideControlsTask;
	private TimerTask messageTask;
	/**
	 * Decided once in onCreate from the display insets; without it, system UI flags are never
	 * changed and no SystemUiListener exists.
	 */
	private boolean hasNavigationBar;
	private int lastUiVisibility;
	private SystemUiListener uiListener;
	/**
	 * Records whether a seek-bar drag interrupted playback, so that playback resumes when the drag
	 * ends.
	 */
	private boolean resumeAfterSeek;
	private FrameContainer frameContainer;
	private View overlay;
	private View topBar;
	private View buttonBar;
	private View seekBarRow;
	protected Button backButton;
	protected Button orientationButton;
	private Button playButton;
	private Button stopButton;
	private Button fullscreenButton;
	private ImageButton settingsButton;
	private SeekBar seekBar;
	private ProgressBar progressBar;
	private TextView messageView;

	/**
	 * Size of the system bars, taken as the difference between the real and the usable display size.
	 */
	private InsetSize getInsetSize()
	{
		Display display;
		DisplayMetrics realMetrics, metrics;
		InsetSize insets;

		display = getWindowManager().getDefaultDisplay();
		realMetrics = new DisplayMetrics();
		display.getRealMetrics(realMetrics);
		metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		insets = new InsetSize();
		// Math.abs keeps each difference non-negative, so hasInsets compares against zero.
		insets.widthDiff = Math.abs(realMetrics.widthPixels - metrics.widthPixels);
		insets.heightDiff = Math.abs(realMetrics.heightPixels - metrics.heightPixels);
		return insets;
	}

	private void setOverlayVisible( boolean arg )
	{
		int visibility;

		visibility = (arg ? View.VISIBLE : View.GONE);
		overlay.setVisibility(visibility);
	}

	private void setButtonBarVisible( boolean arg )
	{
		int visibility;

		visibility = (arg ? View.VISIBLE : View.GONE);
		buttonBar.setVisibility(visibility);
	}

	private void setControlsVisible( boolean arg )
	{
		int visibility;

		// The top bar needs both the request and controlsEnabled, while the seek-bar row is gated
		// separately by overlayEnabled.
		if( arg && this.controlsEnabled )
		{
			visibility = View.VISIBLE;
		}
		else
		{
			visibility = View.GONE;
		}
		topBar.setVisibility(visibility);
		setSeekBarRowVisible(arg);
	}

	private void setSeekBarRowVisible( boolean arg )
	{
		int visibility;

		visibility = (arg && this.overlayEnabled ? View.VISIBLE : View.GONE);
		seekBarRow.setVisibility(visibility);
	}

	private void showProgress()
	{
		progressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgress()
	{
		// INVISIBLE keeps the spinner's layout space, so nearby views do not move when it toggles;
		// hideMessage does the same.
		progressBar.setVisibility(View.INVISIBLE);
	}

	private void showMessage( int id )
	{
		messageView.setText(id);
		messageView.setVisibility(View.VISIBLE);
	}

	private void hideMessage()
	{
		messageView.setVisibility(View.INVISIBLE);
	}

	protected void setFullscreen( boolean arg )
	{
		controlsVisible = arg;
		// The renderer is null when setupVideo or setupImage failed, and the state is still stored
		// for the buttons.
		if( this.renderer != null )
		{
			this.renderer.setFullscreen(arg);
		}
		updateOrientation();
	}

	private void setSystemUiVisible( boolean arg )
	{
		int this_visibility;

		// On devices with no detected system bars, the visibility flags are left untouched.
		if( !hasNavigationBar )
		{
			return;
		}
		// These flags lay the content out behind the system bars and hide the status bar in both
		// cases, so the layout stays stable whether or not the bars show.
		this_visibility =
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN;
		if( !arg )
		{
			// Also hide the navigation bar
			this_visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
		}
		getWindow().getDecorView().setSystemUiVisibility(this_visibility);
	}

	private void updateOrientation()
	{
		setFullscreenText(this.controlsVisible);
		setOrientationText(this.controlsVisible);
		if( this.controlsVisible )
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
		{
			// UNSPECIFIED hands the orientation back to the system once the landscape mode is
			// left.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	private void hideControls()
	{
		// Cancelling first keeps a pending hide task from running again after the controls are
		// already hidden.
		cancelHideControls();
		setOverlayVisible(false);
		setButtonBarVisible(false);
		setControlsVisible(false);
		setSystemUiVisible(false);
	}

	private void scheduleHideControls()
	{
		if( this.hideControlsTask != null )
		{
			this.hideControlsTask.cancel();
		}
		// TimerTask runs on the Timer's own thread, so it only posts hideControls to the UI thread
		// through a view.
		this.hideControlsTask = new TimerTask()
		{
			@Override
			public void run()
			{
				topBar.post(new Runnable()
				{
					@Override
					public void run()
					{
						hideControls();
					}
				});
			}
		};
		// Replacing any pending task makes each call restart the full delay, in milliseconds from
		// getHideDelay.
		timer.schedule(this.hideControlsTask, getHideDelay());
	}

	@SuppressWarnings("SameReturnValue")
	protected long getHideDelay()
	{
		return 5000;
	}

	/**
	 * Arms a loading timeout: if onPlaying has not cancelled it within getMessageDelay
	 * milliseconds, the spinner is swapped for a timeout message.
	 */
	private void scheduleMessage()
	{
		cancelMessage();
		this.messageTask = new TimerTask()
		{
			@Override
			public void run()
			{
				messageView.post(new Runnable()
				{
					@Override
					public void run()
					{
						onMessageShown();
					}
				});
			}
		};
		timer.schedule(this.messageTask, getMessageDelay());
	}

	@SuppressWarnings("SameReturnValue")
	protected long getMessageDelay()
	{
		return 12000;
	}

	private void onMessageShown()
	{
		hideProgress();
		showMessage(StringRes.loading_timeout);
	}

	private void cancelHideControls()
	{
		if( this.hideControlsTask != null )
		{
			this.hideControlsTask.cancel();
			this.hideControlsTask = null;
		}
	}

	private void showControls()
	{
		// Each call restarts the auto-hide countdown, so the controls stay up for the full delay
		// after the last touch.
		scheduleHideControls();
		setOverlayVisible(true);
		setButtonBarVisible(true);
		setControlsVisible(true);
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged(newConfig);
		// uiListener exists only when system bars were detected, so on other devices a rotation
		// leaves the padding as it is.
		if( this.uiListener != null )
		{
			this.uiListener.reapplyPadding();
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		String uri;

		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		plugin = null;
		// The plugin is found by its id in the application's resource registry. createPlugin is
		// the fallback, and it returns null here, so the activity finishes unless the extra or a
		// subclass supplies a plugin.
		if( getIntent().hasExtra("se.evrivik.lib.mfr.PluginId") )
		{
			uri = getIntent().getStringExtra("se.evrivik.lib.mfr.PluginId");
			plugin = (EgoPlugin) ((MfrApplication) getApplication()).getResourceByName(uri);
		}
		if( plugin == null )
		{
			plugin = createPlugin();
			if( plugin == null )
			{
				finish();
				return;
			}
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(LayoutRes.activity_player);
		// initViews fills the view fields that initPlayerSize, the click listeners and
		// SystemUiListener read, so it must come first.
		initViews(plugin);
		initPlayerSize();
		backButton.setOnClickListener(this.backClickListener);
		orientationButton.setOnClickListener(this.orientationClickListener);
		playButton.setOnClickListener(this.playClickListener);
		stopButton.setOnClickListener(this.stopClickListener);
		fullscreenButton.setOnClickListener(this.fullscreenClickListener);
		settingsButton.setOnClickListener(this.settingsClickListener);
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setEnabled(false);
		this.hasNavigationBar = getInsetSize().hasInsets();
		if( this.hasNavigationBar )
		{
			this.uiListener = new SystemUiListener();
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this.uiListener);
		}
		// A video URI wins over an image URI when both are set.
		if( plugin.getVideoUri() != null )
		{
			setupVideo(plugin.getVideoUri(), plugin.getStreamFormat());
		}
		else if( plugin.getImageUri() != null )
		{
			setupImage(plugin.getImageUri());
		}
		else
		{
			showMessage(StringRes.error_loading);
		}
		// restoreState only restores wasPlaying; onResume, which runs after onCreate, reads it.
		restoreState(savedInstanceState);
		showControls();
		// The pause label is shown while loading; the button stays disabled until onPlaying
		// enables it.
		setPlayText(this.loading);
		if( this.loading )
		{
			playButton.setEnabled(false);
			startPlayback();
		}
		updateOrientation();
	}

	/**
	 * In image mode there is no player, so no timeout or spinner is armed.
	 */
	private void startPlayback()
	{
		if( this.player != null )
		{
			scheduleMessage();
			showProgress();
			this.player.play();
		}
	}

	/**
	 * On failure, player, source and renderer stay null, and the lifecycle and click handlers
	 * check for null and skip them.
	 */
	private void setupVideo( String uri, StreamFormat format )
	{
		if( uri == null )
		{
			showMessage(StringRes.error_loading);
			return;
		}
		try
		{
			this.player = new AssetPlayer(uri, format);
		}
		catch( IllegalArgumentException ex )
		{
			showMessage(StringRes.error_loading);
			return;
		}
		this.source = MediaSource.forAsset(getApplicationContext(), player.getAsset());
		this.renderer = new ShaderUtil(this.source, getResources().getDisplayMetrics());
		this.renderer.setFullscreen(this.controlsVisible);
		this.surfaceView = new PlayerSurfaceView(this);
		this.surfaceView.setRenderer(this.renderer);
		// Index 0 puts the surface first in the container's child order, so RelativeLayout draws
		// it beneath the other children.
		this.frameContainer.addView(this.surfaceView, 0);
	}

	private void setupImage( String uri )
	{
		if( uri == null )
		{
			showMessage(StringRes.error_loading);
			return;
		}
		this.stream = new StreamController(uri);
		this.source = MediaSource.forStream(getApplicationContext(), this.stream.getStream());
		this.renderer = new ShaderUtil(this.source, getResources().getDisplayMetrics());
		// This text size is provisional; onResume replaces it with the plugin's configured size
		// whenever the two differ.
		this.renderer.setTextSize(getResources().getDimension(DimenRes.text_size));
		this.renderer.setFullscreen(this.controlsVisible);
		this.surfaceView = new PlayerSurfaceView(this);
		this.surfaceView.setRenderer(this.renderer);
		this.frameContainer.addView(this.surfaceView, 0);
	}

	protected void setPlayText( boolean playing )
	{
		if( playing )
		{
			playButton.setText(StringRes.pause);
		}
		else
		{
			playButton.setText(StringRes.play);
		}
	}

	protected void setFullscreenText( boolean arg )
	{
		if( arg )
		{
			fullscreenButton.setText(StringRes.exit_fullscreen);
		}
		else
		{
			fullscreenButton.setText(StringRes.enter_fullscreen);
		}
	}

	protected void setOrientationText( boolean landscape )
	{
		if( landscape )
		{
			this.orientationButton.setText(StringRes.exit_landscape);
		}
		else
		{
			this.orientationButton.setText(StringRes.enter_landscape);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if( this.player != null )
		{
			// Stopping and dropping the player makes later callbacks that check player skip it.
			this.player.stop();
			this.player = null;
		}
	}

	@Override
	public void onPause()
	{
		// Pauses the renderer's source and the GL surface, then pauses a playing video through the
		// play button's own handler, which also clears keep-screen-on.
		if( this.source != null )
		{
			this.source.pause();
		}
		if( this.surfaceView != null )
		{
			this.surfaceView.onPause();
		}
		if( this.player != null )
		{
			if( this.playing )
			{
				this.wasPlaying = true;
				this.playButton.performClick();
			}
		}
		super.onPause();
	}

	@Override
	public void onResume()
	{
		float value;

		super.onResume();
		if( this.renderer != null )
		{
			// The plugin config can be changed from the settings screen while this activity is
			// paused, so scale and text size are read again on each resume.
			value = this.plugin.getPlayerConfig().scale.floatValue();
			if( value != this.renderer.getScale() )
			{
				this.renderer.setScale(value);
			}
			// Text size is stored in dp and converted to pixels: 14 dp at a density of 2.0 gives
			// 28 px.
			value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, plugin.getPlayerConfig().textSize.floatValue(),
					getResources().getDisplayMetrics());
			if( value != this.renderer.getTextSize() )
			{
				this.renderer.setTextSize(value);
			}
		}
		if( this.player != null )
		{
			if( this.wasPlaying )
			{
				// A second click through the toggle restarts playback that onPause stopped;
				// wasPlaying is cleared afterwards either way.
				this.playButton.performClick();
			}
			this.wasPlaying = false;
		}
		if( this.surfaceView != null )
		{
			// The surface and source resume in the reverse order of onPause.
			this.surfaceView.onResume();
		}
		if( this.source != null )
		{
			this.source.resume();
		}
	}

	private void restoreState( Bundle savedInstanceState )
	{
		if( savedInstanceState != null )
		{
			// A missing key reads as false, which matches onSaveInstanceState storing only true.
			this.wasPlaying = savedInstanceState.getBoolean(ARG_WAS_PLAYING, false);
		}
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState(outState);
		if( this.wasPlaying )
		{
			outState.putBoolean(ARG_WAS_PLAYING, true);
		}
	}

	@Override
	public void onStartTrackingTouch( SeekBar view )
	{
		// Auto-hide is suspended while the user drags, and onStopTrackingTouch schedules it again.
		cancelHideControls();
		this.resumeAfterSeek = false;
		if( this.player != null )
		{
			if( this.playing )
			{
				// playing is left true, so the button keeps its pause label during the drag.
				this.resumeAfterSeek = true;
				this.player.pause();
				showProgress();
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		cancelMessage();
		// The timeout and the controls are cleared, so no task posts to views while the activity
		// is not visible.
		hideControls();
	}

	/**
	 * The position is applied only when the drag ends, not on each change.
	 */
	@Override
	public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
	{
	}

	@Override
	public void onStopTrackingTouch( SeekBar seekBar )
	{
		scheduleHideControls();
		if( this.player != null )
		{
			// Casting to long before multiplying by 100 keeps large progress values from
			// overflowing int; a progress of 300 seeks to 30000.
			this.player.seekTo((long) seekBar.getProgress() * 100);
			if( this.resumeAfterSeek )
			{
				this.player.play();
				hideProgress();
			}
		}
	}

	/**
	 * Subclass hook that supplies a plugin when the intent carries none; returning null makes
	 * onCreate finish.
	 */
	protected EgoPlugin createPlugin()
	{
		return null;
	}

	protected void onPlaybackEnded()
	{
		// Guards against repeated end events; onPlaying resets it.
		if( this.ended )
		{
			return;
		}
		this.ended = true;
		this.playing = false;
		setPlayText(false);
		this.seekBar.setProgress(0);
		if( this.player != null )
		{
			// Rewinding and pausing makes the next press of play start from the beginning.
			this.player.seekTo(0);
			this.player.pause();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// A finishing activity skips the UI updates; only the state and the window flag are reset.
		if( isFinishing() )
		{
			return;
		}
		if( this.hasNavigationBar )
		{
			// Clearing HIDE_NAVIGATION lets SystemUiListener see the bar reappear and show the
			// controls; without bars, they are shown directly.
			setSystemUiVisible(true);
		}
		else
		{
			showControls();
		}
	}

	private void cancelMessage()
	{
		if( this.messageTask != null )
		{
			// Cancelling a task that has already run or been cancelled has no effect.
			this.messageTask.cancel();
		}
	}

	/**
	 * Measures each label at unspecified size and fixes the widths so buttons do not resize when
	 * their text toggles. If "pause" measures 180 px and "play" 150 px, the play button is set to
	 * 180. The back and orientation buttons share the widest of the back label and both
	 * orientation labels, and the labels left set here are reset later in onCreate.
	 */
	protected void initPlayerSize()
	{
		int width, playTextWidth, orientationWidth;
		ViewGroup.LayoutParams params;

		setPlayText(true);
		this.playButton
				.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		playTextWidth = this.playButton.getMeasuredWidth();
		setPlayText(false);
		this.playButton
				.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		playTextWidth = Math.max(this.playButton.getMeasuredWidth(), playTextWidth);
		params = this.playButton.getLayoutParams();
		params.width = playTextWidth;
		this.playButton.setLayoutParams(params);
		this.backButton
				.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		width = this.backButton.getMeasuredWidth();
		setOrientationText(true);
		this.orientationButton
				.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		orientationWidth = this.orientationButton.getMeasuredWidth();
		setOrientationText(false);
		this.orientationButton
				.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		width = Math.max(width, Math.max(this.orientationButton.getMeasuredWidth(), orientationWidth));
		params = this.backButton.getLayoutParams();
		params.width = width;
		this.backButton.setLayoutParams(params);
		params = this.orientationButton.getLayoutParams();
		params.width = width;
		this.orientationButton.setLayoutParams(params);
	}

	protected void initViews( EgoPlugin plugin )
	{
		// The timer and the flags are set before the view lookups; the layout must hold every id
		// below, and frame_container must be a FrameContainer.
		this.timer = new Timer();
		this.loading = true;
		this.controlsEnabled = plugin.isControlsEnabled();
		this.overlayEnabled = true;
		this.controlsVisible = false;
		this.frameContainer = (FrameContainer) findViewById(IdRes.frame_container);
		this.frameContainer.setPlayerActivity(this);
		this.overlay = findViewById(IdRes.overlay);
		this.topBar = findViewById(IdRes.top_bar);
		this.buttonBar = findViewById(IdRes.button_bar);
		this.seekBarRow = findViewById(IdRes.seek_bar_row);
		((TextView) findViewById(IdRes.title)).setText(plugin.getTitle());
		this.backButton = (Button) findViewById(IdRes.back_button);
		this.orientationButton = (Button) findViewById(IdRes.orientation_button);
		this.playButton = (Button) findViewById(IdRes.play_button);
		this.stopButton = (Button) findViewById(IdRes.stop_button);
		this.fullscreenButton = (Button) findViewById(IdRes.fullscreen_button);
		this.settingsButton = (ImageButton) findViewById(IdRes.settings_button);
		this.seekBar = (SeekBar) findViewById(IdRes.seek_bar);
		this.progressBar = (ProgressBar) findViewById(IdRes.progress_bar);
		this.messageView = (TextView) findViewById(IdRes.message);
	}

	private View.OnClickListener backClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View view )
		{
			onBackPressed();
		}
	};

	private View.OnClickListener orientationClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View view )
		{
			setFullscreen(!controlsVisible);
			setOverlayVisible(true);
		}
	};

	/**
	 * Toggles between play and pause and also serves onPause and onResume through performClick.
	 * When pausing, the flag is cleared after the call; when resuming, it is set before it.
	 */
	private View.OnClickListener playClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View arg )
		{
			if( player != null )
			{
				if( playing )
				{
					player.pause();
					playing = false;
					setPlayText(false);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				else
				{
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					setPlayText(true);
					playing = true;
					player.play();
				}
			}
		}
	};

	private View.OnClickListener stopClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View arg )
		{
			stopPlayback();
		}
	};

	/**
	 * Acts only while playing; the seek bar is not reset here.
	 */
	private void stopPlayback()
	{
		if( this.player != null && playing )
		{
			this.player.stop();
			playing = false;
			setPlayText(false);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private View.OnClickListener fullscreenClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View view )
		{
			// Same toggle as the orientation button; the overlay is shown, but the auto-hide
			// countdown is not restarted.
			setFullscreen(!controlsVisible);
			setOverlayVisible(true);
		}
	};

	private View.OnClickListener settingsClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View arg )
		{
			Intent intent;

			intent = new Intent(EgoPlayerActivity.this, EgoSettingsActivity.class);
			// The plugin id goes under the same extra key that onCreate reads, so the settings
			// screen resolves the same plugin.
			intent.putExtra("se.evrivik.lib.mfr.PluginId", plugin.getPluginId());
			startActivity(intent);
		}
	};

	private static final String ARG_WAS_PLAYING = "se.evrivik.lib.egomfr.player.WasPlaying";
}
