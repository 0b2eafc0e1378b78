/*
 * Overlays a full-screen video on top of the activity's existing content, with a tappable image
 * button that ends playback early. The constructor may flip the requested orientation, then stacks
 * a black backdrop, the video surface and the button inside one RelativeLayout; later children
 * draw over earlier ones. VideoPlayerSurfaceView does the playback and calls close(true) when the
 * video finishes, while the button calls close(false). close restores the saved orientation, stops
 * the surface's player, reports to the callback handler and detaches the layout, so it relies on
 * the constructor having run first.
 */
package com.zentalia.game;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.zentalia.common.Helper;

public class VideoPlayer {
	private static final String TAG = "VideoPlayer";
	/**
	 * Density stamped on the button bitmap, so the drawable scales by screen density divided by
	 * 420: on a 420 dpi screen it draws at its pixel size, and on a 210 dpi screen at half that
	 * size.
	 */
	private static final int DEFAULT_DENSITY_DPI = 420;
	private Activity _activity = null;
	private VideoPlayerCallbackHandler _callbackHandler = null;
	private RelativeLayout _layout = null;
	private VideoPlayerSurfaceView _videoPlayerSurfaceView = null;
	/**
	 * Orientation requested before configWindow ran, so that close can put it back.
	 */
	private int _orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; 
	private boolean _isRotate = false;
	public VideoPlayer(Activity activity, String fullPath, boolean isRotate, String btnImgFilePath, int btnX, int btnY, VideoPlayerCallbackHandler callbackHandler)
	{
		_activity = activity;
		_isRotate = isRotate;
		_callbackHandler = callbackHandler;
		// Runs before any view is added and records the previous orientation in _orientation.
		configWindow(isRotate);
		
		DisplayMetrics dm = new DisplayMetrics();
        _activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        RelativeLayout relativeLayout = new RelativeLayout(_activity);    
        RelativeLayout.LayoutParams relParamsLayout = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.FILL_PARENT, 
        		RelativeLayout.LayoutParams.FILL_PARENT);
        relativeLayout.setLayoutParams(relParamsLayout);   
		
        // addContentView adds this layout on top of the current content instead of replacing it,
        // so the screen underneath stays intact and shows again once close removes the layout.
        _activity.addContentView(relativeLayout, relParamsLayout);
		
        // Kept so close can find the layout's parent and remove the whole overlay in one call.
        _layout = relativeLayout;
        
        // Add order sets the stacking order: the black backdrop first, then the video surface,
        // then the button on top.
        addBackground(relativeLayout);
        
        addSurfaceView(relativeLayout,fullPath);
        
        // btnX and btnY become the button's offset in pixels from the layout's top-left corner; if
        // the image cannot be decoded, no button is added.
        addImageView(
        		relativeLayout, 
        		btnX, 
        		btnY, 
        		0.0f, 
        		btnImgFilePath,
        		new View.OnClickListener() {
		
					@Override
					public void onClick(View v) {
						playClickBtnSound();
						// false tells the callback handler that playback was cut short rather than
						// finished.
						close(false);
					}
		
				});
	}
	/**
	 * Any requested orientation other than LANDSCAPE, including UNSPECIFIED and PORTRAIT, becomes
	 * LANDSCAPE when rotating, and LANDSCAPE becomes PORTRAIT; without rotation the current value
	 * is requested again.
	 */
	private void configWindow(boolean isDoRotate)
	{
		int orientation = _activity.getRequestedOrientation();
		_orientation = orientation;
		Log.d(TAG, "configWindow orientation["+orientation+"],isDoRotate["+isDoRotate+"]");
		int toOrientation = orientation;
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			if (isDoRotate) {
				toOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		}
		else
		{
			if (isDoRotate) {
				toOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}
	    Log.d(TAG, "configWindow toOrientation["+toOrientation+"]");

		_activity.setRequestedOrientation(toOrientation);
		
	}
	private void addBackground(RelativeLayout relativeLayout)
	{
		ImageView imageViewBackground = new ImageView(_activity);     
    	imageViewBackground.setBackgroundColor(Color.BLACK);
    	RelativeLayout.LayoutParams relParamsImageView = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.FILL_PARENT, 
    			RelativeLayout.LayoutParams.FILL_PARENT);
    	imageViewBackground.setLayoutParams(relParamsImageView);
    	relativeLayout.addView(imageViewBackground);
	}
	private void addVideoView(RelativeLayout relativeLayout,String fullPath)
	{
		VideoView videoView = new VideoView(_activity);       
    	RelativeLayout.LayoutParams relParamsVideoView = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.FILL_PARENT, 
    			RelativeLayout.LayoutParams.FILL_PARENT);   
    	relParamsVideoView.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);  
    	videoView.setLayoutParams(relParamsVideoView);
        relativeLayout.addView(videoView);   
		
        videoView.setVideoURI(Uri.parse("android.resource://" + _activity.getPackageName() + "/"+ fullPath));      
        videoView.start();
        videoView.setZOrderMediaOverlay(true);
        
		MediaController controller = new MediaController(_activity);
		videoView.setMediaController(controller);
		
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		    @Override
		    public void onPrepared(MediaPlayer mp) {
		    	mp.setVolume(100,100);
		    }
		});
		
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d(TAG, "MediaPlayer what["+what+"], extra["+extra+"]");
                return false;
            }
        });
		
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
		    public void onCompletion(MediaPlayer mp)
		    {
		    	close(true);
		    }
		});
	}
	private void addSurfaceView(RelativeLayout relativeLayout,String fullPath)
	{
		VideoPlayerSurfaceView videoPlayerSurfaceView = new VideoPlayerSurfaceView(_activity,this,fullPath);
    	RelativeLayout.LayoutParams relParamsSurfaceView = null;
    	// When rotating, the surface fills the layout; otherwise it wraps its content and is
    	// centred.
    	if (_isRotate) {
    		relParamsSurfaceView = new RelativeLayout.LayoutParams(
        			RelativeLayout.LayoutParams.FILL_PARENT, 
        			RelativeLayout.LayoutParams.FILL_PARENT); 
		}
    	else
    	{
    		relParamsSurfaceView = new RelativeLayout.LayoutParams(
        			RelativeLayout.LayoutParams.WRAP_CONTENT, 
        			RelativeLayout.LayoutParams.WRAP_CONTENT);
    	}
    	relParamsSurfaceView.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);  
    	
    	videoPlayerSurfaceView.setLayoutParams(relParamsSurfaceView);
    	// Media-overlay z order puts this surface above other SurfaceViews in the window but still
    	// behind the window's normal views, so the button image draws over the video.
    	videoPlayerSurfaceView.setZOrderMediaOverlay(true);
        relativeLayout.addView(videoPlayerSurfaceView);
        
        _videoPlayerSurfaceView = videoPlayerSurfaceView;
	}
	public void close(boolean isCompletion)
	{
		// The orientation is restored before the callback, so the handler sees the orientation the
		// screen had before playback.
		_activity.setRequestedOrientation(_orientation);
		if (_videoPlayerSurfaceView != null) 
		{
			_videoPlayerSurfaceView.close();
		}
		if (_callbackHandler!=null) 
		{
			_callbackHandler.onCompletion(isCompletion);
		}
		// The parent is the content container that addContentView attached the layout to; removing
		// it also removes the surface and the button.
		ViewManager manager = (ViewManager)_layout.getParent();
		manager.removeView(_layout);
	}
	private ImageView addImageView(ViewGroup viewGroup,int x, int y, float radian, String fullResImageFilePath, View.OnClickListener onClickListener)
	{
		byte[] bitmapBytes = Helper.nativeGetImageData(fullResImageFilePath);
		// A null result from decoding means no view is created, and the caller gets null.
		Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
		if (null == bitmap) {
			return null;
		}
		bitmap.setDensity(DEFAULT_DENSITY_DPI);
		ImageView imgView = new ImageView(_activity);        
		imgView.setImageBitmap(bitmap);  
		imgView.setX(x);
		imgView.setY(y);
		imgView.bringToFront();
		imgView.requestLayout();
		imgView.requestFocus();
		imgView.setOnClickListener(onClickListener);
		viewGroup.addView(imgView);
		return imgView;
	}
	/**
	 * Builds a new MediaPlayer on every click and plays the click sound from the app's assets.
	 */
	private void playClickBtnSound(){
		MediaPlayer mp=new MediaPlayer();
		try {
			if (mp.isPlaying()) {
				mp.stop();
				mp.release();
				mp=new MediaPlayer();
			}
			AssetFileDescriptor afd = _activity.getAssets().openFd("sfx/common/1_menu_item_click.mp3");
			// An asset descriptor may point into the packaged app file, so the start offset and
			// length select only this sound's bytes.
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),afd.getLength());
			afd.close();
			mp.prepare();
			mp.setVolume(1, 1);
			mp.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
