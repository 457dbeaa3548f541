/*
 * Builds a progressive media source for a Uri address, read over http(s) through the parent's
 * user-agent factory or from a local file or asset by DefaultDataSource.
 */
package cn.talbevan.baseplayer.exo;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

/**
 * Progressive media (mp4, mp3, ...) over http(s) or from a local file.
 */
public class UriDataSourceFactory extends ExoPlayerCore.DataSourceFactory {

	private final Uri uri;

	public UriDataSourceFactory(Context context, String userAgent, Uri uri) {
		super(context, userAgent);
		this.uri = uri;
	}

	@Override
	public MediaSource createMediaSource() {
		return new ProgressiveMediaSource.Factory(createDataSourceFactory())
				.createMediaSource(MediaItem.fromUri(uri));
	}
}
