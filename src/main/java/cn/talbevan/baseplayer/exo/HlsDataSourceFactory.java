/*
 * Builds the HLS media source ExoPlayerCore plays for a string address; the parent's data source
 * factory, with its user agent and redirects, serves the playlist and the segment requests.
 */
package cn.talbevan.baseplayer.exo;

import android.content.Context;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;

/**
 * HLS playlists (.m3u8) and their segments.
 */
public class HlsDataSourceFactory extends ExoPlayerCore.DataSourceFactory {

	private final String url;

	public HlsDataSourceFactory(Context context, String userAgent, String url) {
		super(context, userAgent);
		this.url = url;
	}

	@Override
	public MediaSource createMediaSource() {
		return new HlsMediaSource.Factory(createDataSourceFactory())
				.createMediaSource(MediaItem.fromUri(url));
	}
}
