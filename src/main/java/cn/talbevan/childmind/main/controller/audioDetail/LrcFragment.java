/*
 * Shows a chapter's lyrics, or a status message when there are none, in one EditText. setState
 * picks the status message and drops any lyrics already loaded. setLocalFileUri reads the file on
 * a background thread into lyricText, then posts to the main thread to show it. onResume shows
 * lyricText when it is non-empty and otherwise falls back to the status message.
 */
package cn.talbevan.childmind.main.controller.audioDetail;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.BindView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class LrcFragment extends BaseFragment {

	@BindView(R.id.tvSongWord)
	protected EditText tvSongWord;

	/**
	 * Status code read by showLyricStatus: 0 means no lyrics, 1 loading, 3 failed. Any other value
	 * leaves the text as it is.
	 */
	private int state = 0;
	private String localPath = null;
	/**
	 * Written by the reader thread and read on the main thread, hence volatile.
	 */
	private volatile String lyricText = null;

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		translucentBg = true;
		return inflater.inflate(R.layout.fragment_lrc, container, false);
	}

	@Override
	protected void onCreated() {
		initViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (lyricText != null && lyricText.length() > 0) {
			tvSongWord.setText(lyricText);
		} else {
			showLyricStatus();
		}
	}

	private void initViews() {

	}

	public void setState(int nState) {
		state = nState;
		// The lyrics of an earlier chapter must not come back in onResume.
		lyricText = null;
		showLyricStatus();
	}

	private void showLyricStatus() {
		switch (state) {
		case 0:
			// setState can run before the view is bound, so every branch checks for null.
			if (tvSongWord != null) {
				tvSongWord.setText("此歌曲暂无歌词");
			}
			break;
		case 1:
			if (tvSongWord != null) {
				tvSongWord.setText("正在加载歌词。。。");
			}
			break;
		case 3:
			if (tvSongWord != null) {
				tvSongWord.setText("加载歌词失败。。。");
			}
			break;
		default:
			break;
		}
	}

	public void setLocalFileUri(String uri) {
		Log.i("JohnDoe", "setLocalFileUri path = " + uri);
		localPath = uri;
		File file = new File(localPath);
		if (file != null && file.exists()) {
			readLyricFile(localPath);
		}
		// Shows what lyricText holds right now; the read above shows its text when it ends.
		showLyricText();
	}

	/**
	 * Reads the whole file in 1024-byte chunks and decodes it with the platform default charset. A
	 * read error is only printed, so lyricText and the shown status stay as they were.
	 */
	private void readLyricFile(final String path) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					FileInputStream fis = new FileInputStream(path);
					byte[] buffer = new byte[1024];
					int len = 0;
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					while ((len = fis.read(buffer)) != -1) {
						bos.write(buffer, 0, len);
					}
					fis.close();
					bos.close();
					lyricText = new String(bos.toByteArray());
					// The view may only be touched on the main thread, so showing the text is
					// posted to the main looper.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							showLyricText();
						}
					});
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	private void showLyricText() {
		if (lyricText != null && lyricText.length() > 0) {
			if (tvSongWord != null) {
				tvSongWord.setText(lyricText);
			}
		}
	}

}
