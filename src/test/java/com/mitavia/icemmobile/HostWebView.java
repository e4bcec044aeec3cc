package com.mitavia.icemmobile;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part of WebView's browser engine beyond Robolectric's ShadowWebView: the page load
 * progress, which the engine reports to the WebChromeClient and answers from getProgress().
 * Use with @Config(shadows = HostWebView.class).
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
	private int mProgress;

	/** The engine's progress: kept for getProgress() and reported to the page's WebChromeClient. */
	public void progress(WebView view, int progress) {
		mProgress = progress;
		if (getWebChromeClient() != null) {
			getWebChromeClient().onProgressChanged(view, progress);
		}
	}

	@Implementation
	protected int getProgress() {
		return mProgress;
	}
}
