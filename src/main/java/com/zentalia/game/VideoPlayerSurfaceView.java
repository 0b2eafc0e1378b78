/*
 * Plays a packaged asset video on its own surface and tells the owning VideoPlayer when it ends.
 * The SurfaceHolder callbacks drive the work: surfaceCreated reuses one MediaPlayer, points it at
 * the asset and this surface, prepares it and installs listeners. Playback starts only after both
 * the prepared flag and a nonzero video size are recorded, in whichever order they arrive, and
 * only while a surface exists. close stops the player only if the prepared flag was set.
 */
package com.zentalia.game;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class VideoPlayerSurfaceView extends SurfaceView implements SurfaceHolder.Callback{

    private Activity _activity = null;
    private VideoPlayer _videoPlayer = null;
    private SurfaceHolder _surfaceHolder = null;
    private MediaPlayer _mediaPlayer = null;
    private String _filePath = null;
    
    private int _videoWidth = 0;
    private int _videoHeight = 0;
    /**
     * These two flags gate startVideoPlayback; the listener that arrives second triggers the
     * start.
     */
    private boolean _isVideoReadyToBePlayed = false;
    private boolean _isVideoSizeKnown = false;
    
    public VideoPlayerSurfaceView(Context context, VideoPlayer videoPlayer,String filePath) {
		super(context);
		// The context must be an Activity, since the cast fails otherwise and the assets come from
		// it.
		this._activity = (Activity)context;
		this._videoPlayer = videoPlayer;
		this._filePath = filePath;
		
		initHolder();
	}
	
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    	_surfaceHolder = surfaceHolder;
    	if (_mediaPlayer == null) {
			_mediaPlayer = new MediaPlayer();
		}
    	// reset returns a reused player to the idle state so that setDataSource can be called
    	// again when the surface is recreated.
    	_mediaPlayer.reset();
		try {
			AssetFileDescriptor afd = _activity.getAssets().openFd(_filePath);
			_mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			_mediaPlayer.setDisplay(_surfaceHolder);
			_mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	    _mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	        @Override
	        public void onPrepared(MediaPlayer mediaPlayer) {
	            _isVideoReadyToBePlayed = true;
	            if (_isVideoReadyToBePlayed && _isVideoSizeKnown) {
	                startVideoPlayback();
	            }
	        }
	    });
		
		_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
		    public void onCompletion(MediaPlayer mp)
		    {
		    	// The owner restores orientation, notifies its handler and removes the overlay
		    	// that holds this view.
		    	_videoPlayer.close(true);
		    }
		});
		
		_mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                // A size of 0 in either dimension means the size is not known yet, so the flag
                // stays false.
                if (width == 0 || height == 0) {
                    return;
                }
                _isVideoSizeKnown = true;
                _videoWidth = width;
                _videoHeight = height;
                if (_isVideoReadyToBePlayed && _isVideoSizeKnown) {
                    startVideoPlayback();
                }
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    	// A null holder turns startVideoPlayback into a no-op once the surface is gone.
    	_surfaceHolder = null;
    }
    
    private void startVideoPlayback() {
        if (_surfaceHolder == null) {
            return;
        }
        // The surface buffer takes the video's pixel size, for example 1280 by 720, and is scaled
        // to the view's bounds when shown.
        _surfaceHolder.setFixedSize(_videoWidth, _videoHeight);
        _mediaPlayer.start();
    }
    
    private void initHolder()
    {
    	_surfaceHolder = getHolder();
        _surfaceHolder.addCallback(this);
    }
    
    public void close()
    {
    	if (_isVideoReadyToBePlayed) {
    		_mediaPlayer.stop();
    	}
    }
}
