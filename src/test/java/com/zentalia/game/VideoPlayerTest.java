/*
 * Drives VideoPlayer under Robolectric with native graphics, checking the overlay it adds to the
 * activity's content view, its layout and orientation handling, when playback starts and how each
 * close path reports back. Each test opens a player through open, which writes button image bytes
 * to a temporary file and returns the newest child of the content view. Helpers then simulate the
 * window creating or destroying the surface and the decoder reporting a video size. Every
 * MediaPlayer created is collected in _players, so the last entry is the video or, after a click,
 * the player the click made; callback flags collect in _completions.
 */
package com.zentalia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.IDLE;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PREPARED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STOPPED;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoPlayerTest {
	/**
	 * The media info provider gives every data source this length, so idling the main looper this
	 * long runs a video to its end.
	 */
	private static final int DURATION_MS = 1000;
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();
	/**
	 * Filled in creation order by the create listener, so the last entry is always the newest
	 * player.
	 */
	private final List<MediaPlayer> _players = new ArrayList<>();
	/**
	 * Each flag passed to the callback, in order; comparing with a one-element list also proves
	 * the callback fired exactly once.
	 */
	private final List<Boolean> _completions = new ArrayList<>();
	private Activity _activity = null;
	private ViewGroup _content = null;

	@Before
	public void setUp()
	{
		// Registered before any player exists so each data source reports DURATION_MS with a
		// preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> _players.add(player));
		// setup() takes the activity through create, start and resume, so the content view exists
		// for findViewById.
		_activity = Robolectric.buildActivity(Activity.class).setup().get();
		_content = _activity.findViewById(android.R.id.content);
	}

	/**
	 * The constructor attaches the overlay itself and no reference to the player is kept, so the
	 * overlay is found as the content view's last child; 30 and 50 are the button position checked
	 * in opensOverlayOverActivity.
	 */
	private RelativeLayout open(String videoPath, boolean isRotate, byte[] btnImage) throws IOException
	{
		File image = _folder.newFile();
		Files.write(image.toPath(), btnImage);
		new VideoPlayer(_activity, videoPath, isRotate, image.getPath(), 30, 50, _completions::add);
		return (RelativeLayout)_content.getChildAt(_content.getChildCount() - 1);
	}

	private static byte[] png()
	{
		// The game's close button stands here as a solid red square, about 46dp at the 420dpi the code sets.
		Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the bytes.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	// The window creating the surface, as the host would.
	private MediaPlayer createSurface(RelativeLayout overlay)
	{
		// Index 1 is the surface view: index 0 is the black background and index 2 the close
		// button.
		SurfaceView surfaceView = (SurfaceView)overlay.getChildAt(1);
		// Fires each callback registered on the fake holder, which is how the player's surface
		// listener learns of the surface.
		for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surfaceView.getHolder());
		}
		// Idling runs anything the player posted from surfaceCreated before the newest player is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// Taken to be the video; on a second call for the same overlay the result is ignored.
		return _players.get(_players.size() - 1);
	}

	// The window destroying the surface, as when the app goes to the background.
	private static void destroySurface(RelativeLayout overlay)
	{
		SurfaceView surfaceView = (SurfaceView)overlay.getChildAt(1);
		for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(surfaceView.getHolder());
		}
	}

	// The decoder reporting the video's size, as the device would.
	private static void reportVideoSize(MediaPlayer player)
	{
		// The shadow offers no way to fire this listener, so it is read by reflection from
		// MediaPlayer's own field; no test checks the 320 by 240 size.
		MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
		listener.onVideoSizeChanged(player, 320, 240);
	}

	@Test
	public void opensOverlayOverActivity() throws IOException
	{
		RelativeLayout overlay = open("intro.mp4", true, png());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, _activity.getRequestedOrientation());
		// Background, surface view and close button.
		assertEquals(3, overlay.getChildCount());
		assertEquals(Color.BLACK, ((ColorDrawable)overlay.getChildAt(0).getBackground()).getColor());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getChildAt(0).getLayoutParams().width);
		assertTrue(overlay.getChildAt(1) instanceof VideoPlayerSurfaceView);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)overlay.getChildAt(1).getLayoutParams();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_IN_PARENT]);
		View button = overlay.getChildAt(2);
		// The button sits at exactly the 30 and 50 that open passes, with no density scaling.
		assertEquals(30f, button.getX(), 0f);
		assertEquals(50f, button.getY(), 0f);
	}

	@Test
	public void playsVideoOnceItsSizeIsKnown() throws IOException
	{
		MediaPlayer video = createSurface(open("intro.mp4", false, png()));
		// Surface creation prepares the player but does not start it; playback waits for the size
		// report.
		assertEquals(PREPARED, shadowOf(video).getState());
		reportVideoSize(video);
		assertTrue(video.isPlaying());
	}

	@Test
	public void playsAgainOnlyWhenSurfaceComesBack() throws IOException
	{
		RelativeLayout overlay = open("intro.mp4", false, png());
		MediaPlayer video = createSurface(overlay);
		destroySurface(overlay);
		// The size arrives while no surface exists, so playback must not begin yet.
		reportVideoSize(video);
		assertFalse(video.isPlaying());
		// Recreating the surface starts playback with no second size report.
		createSurface(overlay);
		assertTrue(video.isPlaying());
	}

	@Test
	public void endOfVideoRestoresOrientationAndCloses() throws IOException
	{
		// Portrait is the starting orientation that the end of playback must restore.
		_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		RelativeLayout overlay = open("intro.mp4", true, png());
		MediaPlayer video = createSurface(overlay);
		reportVideoSize(video);
		// Advancing the clock by the full duration lets the shadow fire completion.
		ShadowLooper.idleMainLooper(DURATION_MS, TimeUnit.MILLISECONDS);
		assertEquals(List.of(true), _completions);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, _activity.getRequestedOrientation());
		assertEquals(STOPPED, shadowOf(video).getState());
		assertNull(overlay.getParent());
	}

	@Test
	public void closeButtonPlaysClickAndCloses() throws IOException
	{
		RelativeLayout overlay = open("intro.mp4", false, png());
		MediaPlayer video = createSurface(overlay);
		reportVideoSize(video);
		// The click makes a new player, so after it the newest entry is no longer the video.
		overlay.getChildAt(2).performClick();
		MediaPlayer click = _players.get(_players.size() - 1);
		assertNotSame(video, click);
		assertTrue(click.isPlaying());
		assertEquals(STOPPED, shadowOf(video).getState());
		assertEquals(List.of(false), _completions);
		assertNull(overlay.getParent());
	}

	@Test
	public void rotationDependsOnStartOrientation() throws IOException
	{
		// Starting in landscape, a rotating open switches to portrait.
		_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		open("intro.mp4", true, png());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, _activity.getRequestedOrientation());
		// With isRotate false the orientation stays as the previous open left it, and the surface
		// view keeps wrap-content width instead of filling the parent.
		RelativeLayout unrotated = open("intro.mp4", false, png());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, _activity.getRequestedOrientation());
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, unrotated.getChildAt(1).getLayoutParams().width);
	}

	@Test
	public void undecodableButtonImageLeavesNoButton() throws IOException
	{
		// Bytes that do not decode as an image leave out the button, so only the background and
		// the surface view remain.
		RelativeLayout overlay = open("intro.mp4", false, "not an image".getBytes());
		assertEquals(2, overlay.getChildCount());
		assertTrue(overlay.getChildAt(1) instanceof VideoPlayerSurfaceView);
	}

	@Test
	public void missingVideoPlaysNothingAndStaysClosable() throws IOException
	{
		RelativeLayout overlay = open("missing.mp4", false, png());
		MediaPlayer video = createSurface(overlay);
		// With the file missing the player stays IDLE: it never gets a data source and is never
		// prepared.
		assertEquals(IDLE, shadowOf(video).getState());
		// ASSERT makes any call not allowed in IDLE, such as start, fail the test, so the size
		// report must not try to play.
		shadowOf(video).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		reportVideoSize(video);
		assertFalse(video.isPlaying());
		overlay.getChildAt(2).performClick();
		assertEquals(List.of(false), _completions);
		assertNull(overlay.getParent());
	}

	@Test
	public void closesBeforeSurfaceExists() throws IOException
	{
		RelativeLayout overlay = open("intro.mp4", false, png());
		// Closing before any surface callback, so no player has been prepared.
		overlay.getChildAt(2).performClick();
		assertEquals(List.of(false), _completions);
		assertNull(overlay.getParent());
	}
}
