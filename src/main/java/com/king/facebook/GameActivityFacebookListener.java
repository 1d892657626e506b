/*
 * Turns an incoming activity intent that carries Facebook login extras into an authorize url and
 * hands it to OpenUrlSystem on the game thread. onGameActivityIntent asks facebookUrlFromIntent
 * for the url, and nothing is dispatched when that returns null. The other lifecycle callbacks do
 * nothing.
 */
package com.king.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.king.core.GameActivityListener;
import com.king.core.GameLib;
import com.king.core.GameView;
import com.king.core.openurlsystem.OpenUrlSystem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GameActivityFacebookListener implements GameActivityListener {

	private static final String TAG = "FictionFactory";

	private final GameView mView;

	public GameActivityFacebookListener(GameView view) {
		mView = view;
	}

	@Override
	public void onGameActivityResult(int requestCode, int resultCode,
			Intent data) {
	}

	@Override
	public void onGameActivityResume() {
	}

	@Override
	public void onGameActivityDestroy() {
	}

	@Override
	public void onGameActivityIntent(Intent intent) {
		// Returns null unless both the access_token and expires_in extras are present.
		final String url = facebookUrlFromIntent(intent);

		if (url != null) {
			// The url carries the access token, so it is not logged.
			GameLib.logInfo(TAG, "Handling facebook url");
			// Handle the url using OpenUrlSystem but make sure it's
			// executed on the right thread.
			if (mView != null) {
				// The game thread runs OpenUrlSystem.onURLOpen rather than the thread that
				// delivered the intent; url is final so the Runnable can capture it.
				mView.runOnGameThread(new Runnable(){
					@Override
					public void run() {
						GameLib.logInfo(TAG, "Running OpenUrlSystem.onURLOpen on UI thread");
						OpenUrlSystem.onURLOpen(url);
					}
				});
			}
			else {
				GameLib.logWarning(TAG, "GameActivityFacebookListener mView is null");				
			}
		}
	}

	private String facebookUrlFromIntent(Intent intent) {
		String token = intent.getStringExtra("access_token");
		String expiresIn = intent.getStringExtra("expires_in");
		String url = null;

		if ((token != null) && (expiresIn != null)) {
			StringBuilder urlBuilder = new StringBuilder(
					"fb000000000000000://authorize");

			// Place all token information in the url string
			Bundle b = intent.getExtras();
			if (b != null) {
				int count = 0;
				// Every string extra is appended as key=value, not only the two token extras;
				// getString gives null for non-string values, and those are skipped. Keys are
				// appended raw and only values are URL-encoded, so extras access_token "ab c" and
				// expires_in "3600" give ?access_token=ab+c&expires_in=3600, in keySet order.
				for (String key : b.keySet()) {
					String value = b.getString(key);
					if (value != null) {
						String encoded = null;
						try {
							encoded = URLEncoder.encode(value, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							GameLib.logWarning(TAG, "Can't encode intent bundle value");
						}
						if (encoded != null) {
							// count holds the number of pairs actually appended, so the first pair
							// written gets '?' even when earlier keys were skipped.
							if (count == 0) {
								urlBuilder.append('?');
							} else {
								urlBuilder.append('&');
							}
							urlBuilder.append(key);
							urlBuilder.append('=');
							urlBuilder.append(encoded);
							++count;
						}
					}
				}
			}
			url = urlBuilder.toString();
		}

		return url;
	}
}
