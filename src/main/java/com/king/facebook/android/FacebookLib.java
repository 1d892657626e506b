/*
 * Connects Facebook SDK sessions, dialogs and Graph requests to native callbacks. Public calls
 * post their SDK work to the UI thread through mActivity.runOnUiThread. SDK results never call the
 * natives directly: they enqueue Runnables in mMainThreadCallbacks, and poll() runs them on
 * whatever thread calls it. signIn and reauthorizeForPublish record mRequestUserData and
 * mReadRequest, and the session status callback call() reads them to pick the native callback,
 * then resets mRequestUserData to 0, meaning nothing is pending. setAppId has to come before any
 * session is built, because startSession reads mAppId.
 */
package com.king.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.internal.ServerProtocol;
import com.facebook.model.GraphUser;
import com.king.core.ActivityCallbackMultiplexer;
import com.king.core.GameActivityListener;
import com.king.core.GameLib;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FacebookLib implements Session.StatusCallback, GameActivityListener {

	/**
	 * The natives receive these as ordinals, so the order of the constants is the numeric result
	 * code the native side sees; reordering them changes those codes.
	 */
	private enum ESessionResult {
		SESSION_RESULT_OK, 
		SESSION_RESULT_NO_PERMISSIONS, 
		SESSION_RESULT_CANCELLED, 
		SESSION_RESULT_TIMED_OUT, 
		SESSION_RESULT_UNEXPECTED_ERROR;
	}
	
	private static final String TAG = "FacebookLib";
	
	/**
	 * Builds an SDK token from the url's query parameters and returns null if either is missing. A
	 * url with no query, a parameter without '=', or a non-numeric expires_in throws a
	 * RuntimeException, which is caught here and also yields null.
	 */
	private AccessToken accessTokenFromUrl(String url) {
		AccessToken token = null;
		
		// The url carries the access token, so it is not logged.
		try {
			Map<String,String> params = splitQuery(new URI(url));
			String accessToken = params.get("access_token");
			String expiresIn = params.get("expires_in");
			if ((accessToken != null) && (expiresIn != null)) {
				Date now = new Date();
				long expiresInMs = Long.parseLong(expiresIn);
				// expires_in is read as seconds, and 0 means the token never expires. For example,
				// 3600 gives now plus 3,600,000 ms.
				long expiresAtMs = (expiresInMs == 0) ? Long.MAX_VALUE : now.getTime() + 1000 * expiresInMs;
				Date expiresAt = new Date(expiresAtMs);
				token = AccessToken.createFromExistingAccessToken(accessToken,
						expiresAt, now, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null);
			}
		}
		catch(RuntimeException ex) {
			GameLib.logInfo(TAG, "Can't get expiration time from url");
		} catch (UnsupportedEncodingException e) {
			GameLib.logInfo(TAG, "Can't decode url string");
		} catch (URISyntaxException e) {
			GameLib.logInfo(TAG, "Invalid url");
		}
		
		return token;
	}
	
	private String[] mRequestedPublishPermissions;
	private ActivityCallbackMultiplexer mActivityCallbackMultiplexer;
	/**
	 * Static, so every instance shares it; each constructor overwrites it with GameLib.mActivity.
	 */
	private static Activity mActivity;
	// Boolean to determine if the callback is meant for to sign in or reauthorize the user.
	private boolean   			mReadRequest;
	/**
	 * The native userData of the pending login or reauthorize request. 0 means none is pending, so
	 * call() ignores session changes while it is 0, including for a request made with userData 0.
	 */
	private long	 			mRequestUserData;
	private String 				mAppId;
	/**
	 * Both counters are pre-incremented, so the ids handed out start at 1; dialog and
	 * requestWithGraphPath return 0 when nothing was started.
	 */
	private int		  			mDialogIdCounter;
	private int		  			mRequestIdCounter;
	private long	            mFacebookSession;
	private Facebook            mFacebook;
	/**
	 * A concurrent queue, because UI and SDK threads add to it while poll() drains it on the game
	 * side.
	 */
	private Queue<Runnable>	    mMainThreadCallbacks;
	/**
	 * Sent as the "frictionless" parameter of every dialog.
	 */
	private boolean				mFrictionless;
	
	public FacebookLib(long facebookSession) {
		GameLib.logInfo(TAG, "FacebookLib()");
		mActivity = GameLib.mActivity;
		mActivityCallbackMultiplexer = GameLib.mActivityCallbackMultiplexer;
		mDialogIdCounter = 0;
		mRequestIdCounter = 0;
		mFacebookSession = facebookSession;
		mMainThreadCallbacks = new ConcurrentLinkedQueue<Runnable>();
		mFrictionless = false;
		mReadRequest = true;
		mRequestUserData = 0;
		// Receive activity results through the multiplexer.
		mActivityCallbackMultiplexer.addListener(this);
	}
	
	/**
	 * The pending userData and request kind are copied before the Runnable is queued, because the
	 * field is reset to 0 right after and a new request may overwrite both fields before poll()
	 * runs it. A failed publish request reports an empty permission array.
	 */
	private void callBackLoginFailed(final String fErrorMsg, final ESessionResult result)
	{
		final long fRequestUserData = mRequestUserData;
		final boolean fReadRequest = mReadRequest;
		mMainThreadCallbacks.add(new Runnable() {
			@Override
			public void run() {
				if (fReadRequest) {
					GameLib.logInfo(TAG, "onOpenWithReadPermissions(" + fErrorMsg + ", " + fRequestUserData + ")");
					onOpenWithReadPermissions(fErrorMsg, result.ordinal(), fRequestUserData);
				}
				else {
					GameLib.logInfo(TAG, "onReauthorizeWithPublishPermissions(" + fErrorMsg + ", " + fRequestUserData + ")");
					final List<String> permissions = new ArrayList<String>();
					onReauthorizeWithPublishPermissions(fErrorMsg, permissions.toArray(), result.ordinal(), fRequestUserData); 
				}
		}});
		mRequestUserData = 0;
	}
	
	/**
	 * Splits the query on '&' and each part at its first '=', then URL-decodes the key and the
	 * value. A later duplicate key overwrites an earlier one. For example, "a=1&b=x%20y" gives
	 * {a=1, b="x y"} in insertion order.
	 */
	private Map<String,String> splitQuery(URI uri) throws UnsupportedEncodingException {
		Map<String, String> params = new LinkedHashMap<String, String>();

		String query = uri.getQuery();

		String[] parameters = query.split("&");
		for(String parameter : parameters) {
			int i = parameter.indexOf("=");
			String key = URLDecoder.decode(parameter.substring(0, i), "UTF-8");
			String value = URLDecoder.decode(parameter.substring(i + 1), "UTF-8");
			params.put(key, value);
		}
		
		return params;
	}
	
	private void startSession(boolean useCachedToken) {
		
		Session session = Session.getActiveSession();
		if (session != null) {
			// Detaching from the old active session keeps its status changes from reaching call()
			// once it is replaced.
			session.removeCallback(this);
		}
		
		session = new Session.Builder(mActivity).setApplicationId(mAppId).build();
		session.addCallback(this);
		Session.setActiveSession(session);
		// Only when the SDK has loaded a cached token, and the caller asked for it, is the new
		// session opened for read straight away, with no permission request.
		if (useCachedToken && SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
			session.openForRead(null);
		}

		// Setup the Facebook utility object
		if (mFacebook == null) {
			// Created once and re-pointed at each new session; until the first startSession it is
			// null, and dialog and requestWithGraphPath return 0.
			mFacebook = new Facebook(mAppId);
		}
		mFacebook.setSession(session);
	}
	
	/**
	 * SDK status callback for the active session. When a request is pending, an exception reports
	 * CANCELLED or UNEXPECTED_ERROR, an opened state reports success, and a closed state reports
	 * UNEXPECTED_ERROR. Other states, such as OPENING, leave the request pending for a later call.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		
		// Verify if a request for login is pending
		if (mRequestUserData != 0) {
			// Handle exceptions
			if (exception != null) {
				// Handle user cancellations
				if (exception instanceof FacebookOperationCanceledException) {
					GameLib.logInfo(TAG, "User canceled login.");
					callBackLoginFailed("User canceled login", ESessionResult.SESSION_RESULT_CANCELLED);
					mRequestUserData = 0;
				}
				// Handle the other exceptions
				else {
					String errorMsg = exception.getMessage();
					if (errorMsg == null) {
						errorMsg = "Unknown Error";
					}
					GameLib.logInfo(TAG, "Error. " + errorMsg);
					callBackLoginFailed(errorMsg, ESessionResult.SESSION_RESULT_UNEXPECTED_ERROR);
					mRequestUserData = 0;
				}
			}
			// Otherwise in the situation that the user has accepted the authorizing dialog, complete the
			// login process by firing off the call to complete or failed depending on the Session state.
			else { 
				if (mReadRequest) {
					GameLib.logInfo(TAG, "signIn, state: " + state);
					if(state.isOpened()) {
						final long fRequestUserData = mRequestUserData;
						mMainThreadCallbacks.add(new Runnable() {
							@Override
							public void run() {
								onOpenWithReadPermissions(null, ESessionResult.SESSION_RESULT_OK.ordinal(), fRequestUserData);
						}});
						mRequestUserData = 0;
					} else if(state.isClosed()) {
						callBackLoginFailed("Unknown Facebook error", ESessionResult.SESSION_RESULT_UNEXPECTED_ERROR);
						mRequestUserData = 0;
					}
				}
				// Or if it is a reauthorize request...
				else {
					GameLib.logInfo(TAG, "reauthorizeForPublish, state: " + state);
					// The queued Runnable runs later, in poll(); it reads the active session and
					// mRequestedPublishPermissions at that time, not when the state changed.
					if(state.isOpened()) {
						final long fRequestUserData = mRequestUserData;
						mMainThreadCallbacks.add(new Runnable() {
							@Override
							public void run() {
								List<String> newPublishPermissions = new ArrayList<String>();
								Session session = Session.getActiveSession();
								if (session != null) {
									List<String> currentPublishPermissions = session.getPermissions();
									for(String permission : mRequestedPublishPermissions) {
										if (currentPublishPermissions.contains(permission)) {
											newPublishPermissions.add(permission);
										}
									}
								}
								// Only requested permissions that were actually granted are
								// reported. For example, if publish_actions was requested but the
								// session's list lacks it, the list is empty and the result is
								// NO_PERMISSIONS.
								int result = (newPublishPermissions.isEmpty()) ? 
										ESessionResult.SESSION_RESULT_NO_PERMISSIONS.ordinal() :
										ESessionResult.SESSION_RESULT_OK.ordinal();
								onReauthorizeWithPublishPermissions(null, newPublishPermissions.toArray(), result, fRequestUserData);
						}});
						mRequestUserData = 0;
					} else if(state.isClosed()) {
						callBackLoginFailed("Unknown Facebook error", ESessionResult.SESSION_RESULT_UNEXPECTED_ERROR);						
						mRequestUserData = 0;
					}
				}
			}
		}
		else {
			// No login request is pending, so only log the state.
			GameLib.logInfo(TAG, "Facebook call received state: " + session.getState());
		}
	}
	
	/**
	 * Unregistering stops activity results from reaching this object; the active session is
	 * closed, detached and cleared so no status change reaches call() afterwards.
	 */
	public void destroy() {
		GameLib.logInfo(TAG, "destroy()");
		
		mActivityCallbackMultiplexer.removeListener(this);
		Session session = Session.getActiveSession();
		if (session != null) {
			session.close();
			session.removeCallback(this);
			Session.setActiveSession(null);
		}
	}
	
	/**
	 * Returns the dialog id at once, while the dialog itself opens later on the UI thread. Each of
	 * the four outcomes is queued with that id and userData. Names and values are paired by index;
	 * the loop runs over paramNames' length, and the assert is checked only when assertions are
	 * enabled.
	 */
	public int dialog(final String action, final String[] paramNames, final String[] paramValues, final long userData) {
		GameLib.logInfo(TAG, "dialog()");
		assert(paramNames.length == paramValues.length);
		
		if (mFacebook != null) {
		
			final int currentId = ++mDialogIdCounter;
			final Bundle params = new Bundle();

			int len = paramNames.length;

			for (int i = 0; i < len; ++i) {
				params.putString(paramNames[i], paramValues[i]);
			}

			// Tell the dialog whether frictionless requests are enabled.
			if (mFrictionless) {
				params.putString("frictionless", "1");
			} else {
				params.putString("frictionless", "0");
			}

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mFacebook.dialog(mActivity, action, params,
							new Facebook.DialogListener() {

								@Override
								public void onFacebookError(
										final FacebookError e) {
									mMainThreadCallbacks.add(new Runnable() {
										@Override
										public void run() {
											onDialogError(currentId,
													e.getMessage(), userData);
										}
									});
								}

								@Override
								public void onError(final DialogError e) {
									mMainThreadCallbacks.add(new Runnable() {
										@Override
										public void run() {
											onDialogError(currentId,
													e.getMessage(), userData);
										}
									});
								}

								@Override
								public void onComplete(final Bundle bundle) {
									mMainThreadCallbacks.add(new Runnable() {
										@Override
										public void run() {
											// Flattens the result bundle into parallel key and
											// value arrays; getString gives null for non-string
											// entries.
											int count = bundle.size();
											Object[] keys = new Object[count];
											Object[] values = new Object[count];
											int i = 0;
											for (String key : bundle.keySet()) {
												keys[i] = key;
												values[i] = bundle
														.getString(key);
												++i;
											}
											onDialogComplete(currentId, keys,
													values, userData);
										}
									});
								}

								@Override
								public void onCancel() {
									mMainThreadCallbacks.add(new Runnable() {
										@Override
										public void run() {
											onDialogCancel(currentId, userData);
										}
									});
								}
							});
				}
			});
			return currentId;
		}
		else {
			return 0;
		}
	}
	
	public void enableFrictionlessRequests(boolean enable) {
		mFrictionless = enable;
	}
	
	public String getAccessToken() {
		GameLib.logInfo(TAG, "getAccessToken()");
		String accessToken = null;
		Session session = Session.getActiveSession();
		if (session != null) {
			accessToken = session.getAccessToken();
		}
		// null when there is no active session.
		return accessToken;
	}
	
	public String getSdkVersion() {
		// Returns the SDK version and the Graph API version joined by '-'.
		return Settings.getSdkVersion() + "-" + ServerProtocol.getAPIVersion();
	}
	
	/**
	 * Checks the current session against the required permissions.
	 * @param permissions permissions to verify
	 */
	public boolean hasPermissions(String[] permissions) {
		Session session = Session.getActiveSession();
		if (session == null) {
			return false;
		}
		else {
			List<String> currentPermissions = session.getPermissions();
			boolean allExist = true;
			// An empty array gives true when a session exists; with no active session the answer
			// is false whatever is asked.
			for(String permission : permissions) {
				if (!currentPermissions.contains(permission)) {
					allExist = false;
					break;
				}
			}
			return allExist;
		}
	}

	public boolean isSessionValid() {
		boolean valid = false;
		Session session = Session.getActiveSession();
		if (session != null) {
			valid = session.isOpened();
		}
		return valid;
	}
	
	@Override
	public void onGameActivityDestroy() {
		GameLib.logInfo(TAG, "onGameActivityDestroy()");
	}

	@Override
	public void onGameActivityIntent(Intent intent) {
		GameLib.logInfo(TAG, "onGameActivityIntent()");
	}

	@Override
	public void onGameActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		GameLib.logInfo(TAG, "onActivityResult()");
		if (session != null) {
			// Passes login activity results to the active session so it can finish opening, which
			// then reaches call().
			session.onActivityResult(mActivity, requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onGameActivityResume() {
		GameLib.logInfo(TAG, "onGameActivityResume()");
	}
	
	public void poll() {
		Runnable callback;
		// Also runs Runnables added while draining, until the queue is empty; each native callback
		// runs on the thread calling poll().
		while ((callback = mMainThreadCallbacks.poll()) != null) {
			GameLib.logInfo(TAG, "poll, run one callback");
			callback.run();
		}
	}
	
	/**
	 * Reauthorize and request a specific set of publish permissions.
	 * @param permissions list of permissions
	 */
	public void reauthorizeForPublish(final String[] permissions, final long userData) {
		GameLib.logInfo(TAG, "reauthorizeForPublish()");
		
		// The pending state is set before startSession, so any status change from the session it
		// opens is matched to this request.
		mRequestUserData = userData;
		mReadRequest = false;
		
		// Make sure that we have an open session.
		if(!isSessionValid()) { 
			startSession(true);
		}
		
		// Keep track of the requested permissions
		mRequestedPublishPermissions = permissions;
		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Session session = Session.getActiveSession();
				// A session that no cached token opened is opened for publish with the permissions
				// directly; an open one asks for new publish permissions instead.
				if (!session.isOpened()) {
					// No cached token opened it: open it asking for the publish permissions.
					session.openForPublish(new Session.OpenRequest(mActivity).setPermissions(Arrays.asList(permissions)));
					return;
				}
				Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(mActivity, Arrays.asList(permissions));
				Session.getActiveSession().requestNewPublishPermissions(request);
			}
		});
	}

	public void refreshPermissions() {
		GameLib.logInfo(TAG, "Trying to refresh permissions");

		// Gives no native callback; it only refreshes the session's permission list.
		mActivity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				Session session = Session.getActiveSession();
				if (session != null) {
					session.refreshPermissions();
				}
			}
		});
	}
	
	public void requestUser(final long userData) {
		GameLib.logInfo(TAG, "requestUser");

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GameLib.logInfo(TAG, "requestUser Runnable");
				Request request = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
					@Override
					public void onCompleted(final GraphUser user, final Response response) {
						mMainThreadCallbacks.add(new Runnable() {
							@Override
							public void run() {
								FacebookRequestError error = response.getError();
								// A non-null user wins over an error. Missing fields are sent as
								// empty strings, so the native side always gets non-null values;
								// with neither a user nor an error, "Unknown error." is reported.
								if (user != null) {
									String id = (user.getId() != null) ? user.getId() : "";
									String name = (user.getName() != null) ? user.getName() : "";
									String firstName = (user.getFirstName() != null) ? user.getFirstName() : "";
									String lastName = (user.getLastName() != null) ? user.getLastName() : "";
									String link = (user.getLink() != null) ? user.getLink() : "";
									String username = (user.getUsername() != null) ? user.getUsername() : "";
									String rawResponse = (response.getRawResponse() != null) ? response.getRawResponse() : "";
									onRequestUserComplete(id, name, firstName, lastName, link, username, userData, rawResponse);
								}
								else if (error != null) {
									onRequestUserError(error.getErrorMessage(), userData);
								}
								else {
									onRequestUserError("Unknown error.", userData);
								}
							}});
					}
				});
				request.executeAsync();
			}
		});		
	}
	
	/**
	 * method must be the exact name of an HttpMethod constant such as "GET" or "POST";
	 * HttpMethod.valueOf throws IllegalArgumentException on the UI thread for any other string.
	 * Names and values are paired by index as in dialog.
	 */
	public int requestWithGraphPath(final String method, final String path, final String[] paramNames, final String[] paramValues, final long userData) {
		GameLib.logInfo(TAG, "requestWithGraphPath()");
		if (mFacebook != null) {
			final int currentId = ++mRequestIdCounter;

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int len = paramNames.length;
					Bundle params = new Bundle(len);
					for (int i = 0; i < len; ++i) {
						params.putString(paramNames[i], paramValues[i]);
					}

					Request request = new Request(Session.getActiveSession(), path, params, 
							HttpMethod.valueOf(method), new Request.Callback() {
						@Override
						public void onCompleted(final Response response) {
							mMainThreadCallbacks.add(new Runnable() {
								@Override
								public void run() {
									if ((response.getError() != null)) {
										onGraphError(currentId, response.getError().getErrorMessage(), userData);
									}
									else {
										// On success the native side gets the response's graph
										// object as a JSON string.
										onGraphComplete(currentId, response.getGraphObject().getInnerJSONObject().toString(), userData);
									}
								}
							});
						}
					});
					request.executeAsync();
				}
			});
			return currentId;
		}
		else {
			return 0;
		}
	}

	/**
	 * Must be called before signIn or reauthorizeForPublish builds a session.
	 */
	public void setAppId(String appId) {
		mAppId = appId;
	}
	 
	/**
	 * Signs in with the requested read permissions, or with the access token
	 * carried by the url if one is given.
	 * @param permissions list of requested permissions
	 * @param url url carrying an access token, or null
	 */
	public void signIn(final String[] permissions, final String url, final long userData) {
		GameLib.logInfo(TAG, "signIn");
		
		mRequestUserData = userData;
		mReadRequest = true;
		
		// Make sure that we have a session.
		if(!isSessionValid()) {
			startSession(false);
		}
		
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				Session session = Session.getActiveSession();

				if (session.isOpened()) {
					mMainThreadCallbacks.add(new Runnable() {
						@Override
						public void run() {
							onOpenWithReadPermissions(null, ESessionResult.SESSION_RESULT_OK.ordinal(), userData);
					}});
				}
				else {
					if (url == null) {
						openSessionSignIn(permissions, session);
					} else {
						// The url carries the access token, so it is not logged.
						GameLib.logInfo(TAG, "Open with url");
						AccessToken accessToken = accessTokenFromUrl(url);
						if (accessToken != null) {
							// Opening with this as the callback routes the result through call(),
							// which reports it under the pending userData.
							session.open(accessToken, FacebookLib.this);
						}
						else {
							GameLib.logWarning(TAG, "Failed to create access token from url");
							callBackLoginFailed("Failed to create access token from url", ESessionResult.SESSION_RESULT_UNEXPECTED_ERROR);
						}
					}
					GameLib.logInfo(TAG, "signIn: requested");
				}
			}

			private void openSessionSignIn(final String[] permissions,
			Session session) {
				// Only CREATED and CREATED_TOKEN_LOADED start an open, and the status changes that
				// follow reach call(). CREATED asks for the read permissions, while a cached token
				// opens with none.
				switch (session.getState()) {
				case OPENING:
				case OPENED:
				case OPENED_TOKEN_UPDATED:
					// The session is open so we need to do nothing.
					GameLib.logInfo(TAG, "Is opened, do nothing");
					break;
				case CREATED:
					// The session is not open so we request authorization.
					GameLib.logInfo(TAG, "Is NOT open: Open requesting permissions");
					Session.OpenRequest req = new Session.OpenRequest(mActivity);
					req.setPermissions(Arrays.asList(permissions));
					session.openForRead(req);
					break;
				case CREATED_TOKEN_LOADED:
					// We have a cached token but the session is not open.
					GameLib.logInfo(TAG, "Is NOT open: Use the cached token");
					Session.OpenRequest openReq = new Session.OpenRequest(mActivity);
					session.openForRead(openReq);
					break;
				case CLOSED:
				case CLOSED_LOGIN_FAILED:
					// Nothing we can do.
					GameLib.logInfo(TAG, "Login failed.");
					break;
				default:
					// This should not happen.
					GameLib.logInfo(TAG, "This shouldn't happen.");
					break;
				}
			}});
	}
	
	public void signOut() {
		GameLib.logInfo(TAG, "signOut()");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Session session = Session.getActiveSession();
				if (session != null) {
					// Closes but keeps the cached token, so a later startSession(true) or signIn
					// can reopen it without a login dialog.
					session.close();
					session.removeCallback(FacebookLib.this);
				}
			}});
	}
	
	public void signOutClearCache() {
		GameLib.logInfo(TAG, "signOutClearCache()");
		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Session session = Session.getActiveSession();
				if (session != null) {
					// Closes the session and also deletes the stored token, so the next sign-in
					// has to ask the user again.
					session.closeAndClearTokenInformation();
					session.removeCallback(FacebookLib.this);
				}
			}
		});
	}

	/**
	 * Implemented in native code. Each one gets back the userData the request was started with,
	 * and the dialog and graph callbacks also get the id that dialog or requestWithGraphPath
	 * returned.
	 */
	private native void onDialogCancel(int dialogId, long userData);
	private native void onDialogComplete(int dialogId, Object[] paramNames, Object[] paramValues, long userData);
	private native void onDialogError(int dialogId, String error, long userData);
	private native void onGraphComplete(int graphId, String data, long userData);
	private native void onGraphError(int graphId, String error, long userData);
	/**
	 * 
	 * @param errorMsg if no errors, then null
	 * @param result int that represents whether it was successful, otherwise why it failed
	 */
	private native void onOpenWithReadPermissions(String errorMsg, int result, long userData);
	/**
	 * 
	 * @param errorMsg if no errors, then null
	 * @param permissions list of permissions if the request was successfully executed
	 * @param result int that represents whether it was successful, otherwise why it failed
	 */
	private native void onReauthorizeWithPublishPermissions(String errorMsg, Object[] permissions, int result, long userData);
	/**
	 * 
	 * @param id user id
	 * @param name real name
	 * @param firstName first name
	 * @param lastName last name
	 * @param link link to the profile url
	 * @param username user name
	 * @param userData user data for callback purposes
	 * @param rawResponse the raw response
	 */
	private native void onRequestUserComplete(String id, String name, String firstName, String lastName, String link, String username, long userData, String rawResponse);
	/**
	 * 
	 * @param errorMsg error message
	 * @param userData user data for callback purposes
	 */
	private native void onRequestUserError(String errorMsg, long userData);
}
