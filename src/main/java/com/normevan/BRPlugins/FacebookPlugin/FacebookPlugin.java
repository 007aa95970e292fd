/*
 * Bridges a Unity game to the Facebook Android SDK: public request methods post work to the given
 * Handler, and results go back to Unity's "session" object through UnitySendMessage. Each request
 * first runs through AfterLoginRequestListener, which reuses a valid session or starts
 * authorization, then fires a Graph or FQL call whose listener extends RetryRequestListener. The
 * friend-list and account-sync flows share the mRequestFriendListStarted flag so only one of them
 * runs at a time, and each listener clears it when its chain ends. The session is restored from
 * SessionStore at construction, saved after login and cleared after logout.
 */
package com.normevan.BRPlugins.FacebookPlugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.unity3d.player.UnityPlayer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPlugin {

	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	private Activity mActivity;
	private Handler mHandler;
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	/**
	 * Permissions asked for each time authorize runs in AfterLoginRequestListener.startRequest.
	 */
	private String[] mPermission;
	
	public FacebookPlugin(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
        
		mFacebook = new Facebook(APP_ID);
		mPermission = new String[] {"read_stream", "publish_stream"};
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);

        // Restoring the saved session first lets a later startRequest skip the login dialog when
        // the stored token is still valid.
        SessionStore.restore(mFacebook, mActivity);
        mRequestFriendListStarted = false;

	}
    
	/**
	 * True while a friend-list or account-sync chain is in flight; later calls to either method
	 * are dropped until a listener, or loginError, resets it.
	 */
	boolean mRequestFriendListStarted;
    
	/**
	 * Chain: login if needed, tell Unity "ReadyToLoad", fetch "me" with CheckIdRequestListener,
	 * then fetch friends with GetFriendsRequestListener.
	 */
	public void requestFriendList() {
		if (!mRequestFriendListStarted) {
			// Set before posting, so a second call made before the handler runs sees it.
			mRequestFriendListStarted = true;
			mHandler.post(new Runnable() {
				public void run() {
					new AfterLoginRequestListener() {
						@Override
						protected void onLoginError(String msg) {
							loginError();
						}
						protected void onAfterLogin() {
							UnityPlayer.UnitySendMessage("session", "ReadyToLoad", "");
							new CheckIdRequestListener().request();
						}
					}.startRequest();
				}
			});
		}
	}
    
	/**
	 * Not guarded by the shared flag, so several profile requests can run at once.
	 */
	public void requestUserProfile(final String userId) {
		mHandler.post(new Runnable() {
			public void run() {
				new GetUserProfile(userId).request();
			}			
		});
	}
	
    /**
     * Reads the current user's id and name; on success it sends the name to Unity and starts the
     * friends query with that id.
     */
    private class CheckIdRequestListener extends RetryRequestListener {

    	protected void request() {
            mAsyncRunner.request("me", this);
    	}

		@Override
		protected void onRequestSucceed(String response) {
			String userID = null;
			String userName = null;

			try {
            	JSONObject json = Util.parseJson(response);
                userID = json.getString("id");
                userName = json.getString("name");
            } catch (JSONException e) {
                onRequestFailed(e.toString());
                return;
            } catch (FacebookError e) { }
            
            UnityPlayer.UnitySendMessage("session", "SetMyName", userName);
            new GetFriendsRequestListener(userID).request();

		}

		@Override
		protected void onRequestFailed(String msg) {
			mRequestFriendListStarted = false;
			UnityPlayer.UnitySendMessage("session", "ErrorCheckId", msg);
		}
    	
    }
    
	/**
	 * Shares the friend-list flag, so a sync is ignored while a friend-list chain runs, and the
	 * reverse.
	 */
	public void requestAccountSync() {
		if (!mRequestFriendListStarted) {
			mRequestFriendListStarted = true;
			mHandler.post(new Runnable() {
				public void run() {
					new AfterLoginRequestListener() {
						@Override
						protected void onLoginError(String msg) {
							loginError();
						}
						protected void onAfterLogin() {
							new CheckIdForSyncRequestListener().request();
						}
					}.startRequest();
				}
			});
		}
	}

	/**
	 * Used by the two flag-guarded flows; it shows a dialog and reopens the flag so the user can
	 * retry.
	 */
	private void loginError() {
		new AlertDialog.Builder(mActivity)
		.setTitle("Login Failed. Please try to login later.")
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
		}})
		.show();
		mRequestFriendListStarted = false;
	}

    private class CheckIdForSyncRequestListener extends RetryRequestListener {

    	protected void request() {
    		mAsyncRunner.request("me", this);
    	}

		@Override
		protected void onRequestSucceed(String response) {
			String userID = null;
			String userName = null;
			
			try {
            	JSONObject json = Util.parseJson(response);
                userID = json.getString("id");
                userName = json.getString("name");
            } catch (JSONException e) {
                onRequestFailed(e.toString());
                return;
            } catch (FacebookError e) { }
            
            // Sent as "id/name".
            UnityPlayer.UnitySendMessage("session", "SetSnsIDForAccountSync", userID + "/" + userName);
            // This chain ends here, so the flag is reopened on success as well as in
            // onRequestFailed.
            mRequestFriendListStarted = false;
		}

		@Override
		protected void onRequestFailed(String msg) {
			mRequestFriendListStarted = false;
			UnityPlayer.UnitySendMessage("session", "ErrorCheckId", msg);
		}
    	
    }
    
    /**
     * Runs an FQL query through the old REST method parameter and sends Unity the caller's id
     * followed by each friend as "uid/name".
     */
    private class GetFriendsRequestListener extends RetryRequestListener {

    	private String mUserID;

    	public GetFriendsRequestListener(String userID) {
    		mUserID = userID;
    	}

    	protected void request() {
            Bundle params = new Bundle();
            params.putString("method", "fql.query");
            // Selects only friends of the current user who also use this app.
            params.putString("query", "SELECT name, uid FROM user WHERE is_app_user = 1 AND uid IN (SELECT uid2 FROM friend WHERE uid1 = me())");
            params.putString("format", "json");
            mAsyncRunner.request(params, this);    		
    	}

		@Override
		protected void onRequestSucceed(String response) {
			try {				
                JSONArray json = new JSONArray(response);
            	// For user "100" with friends 200 "Ann" and 300 "Bo", the result is
            	// "100,200/Ann,300/Bo"; with no friends it is just "100".
            	StringBuilder friendsBuilder = new StringBuilder(mUserID);
                for (int i = 0; i < json.length(); i++) {
                	JSONObject obj = json.getJSONObject(i);
					friendsBuilder.append("," + obj.getString("uid") + "/" + obj.getString("name"));
                }
                UnityPlayer.UnitySendMessage("session", "SetFriends", friendsBuilder.toString());
            } catch (JSONException e) {
                onRequestFailed(e.toString());
            }

			// Reached after success and after a parse failure, so the flag is always reopened once
			// this response is handled.
			mRequestFriendListStarted = false;
		}

		@Override
		protected void onRequestFailed(String msg) {
			mRequestFriendListStarted = false;
			UnityPlayer.UnitySendMessage("session", "ErrorGetAppUsers", msg);
		}
    	
    }
    
    /**
     * Looks up any user id as a Graph path and sends Unity "id/name/pictureUrl".
     */
    private class GetUserProfile extends RetryRequestListener {
    	
    	String mUserId;
    	
    	public GetUserProfile(String userId) {
    		mUserId = userId;
    	}
    	
    	@Override
    	protected void request() {
    		mAsyncRunner.request(mUserId, this);
    	}
    	
		@Override
		protected void onRequestFailed(String msg) {
			UnityPlayer.UnitySendMessage("session", "ErrorCheckId", msg);
		}

		@Override
		protected void onRequestSucceed(String response) {
			String userId = null;
			String userName = null;
			String profileUrl = null;
			
			try {
            	JSONObject json = Util.parseJson(response);
                userId = json.getString("id");
				userName = json.getString("name");
                // The picture URL is built from the id, so no extra request is needed for it.
                profileUrl = "http://graph.facebook.com/" + userId + "/picture";
            } catch (JSONException e) {
                onRequestFailed(e.toString());
                return;
            } catch (FacebookError e) { }

			UnityPlayer.UnitySendMessage("session", "SetSnsUserProfile", userId + "/" + userName + "/" + profileUrl);
		}
    }


	/**
	 * Logs in if needed, then posts to the user's feed; a login failure is reported as
	 * "ErrorPublish" instead of a dialog.
	 */
	public void requestPublish(final String caption, final String description, final String message, final String imageUrl) {
		mHandler.post(new Runnable() {
			public void run() {
				new AfterLoginRequestListener() {
					@Override
					protected void onLoginError(String msg) {
						UnityPlayer.UnitySendMessage("session", "ErrorPublish", "Login Failed");
					}
					protected void onAfterLogin() {
						new PublishRequestListener(caption, description, message, imageUrl).request();
					}
				}.startRequest();
			}
		});
	}
	
	/**
	 * Does nothing when there is no valid session, so Unity gets no reply in that case.
	 */
	public void requestLogout() {
		if (mFacebook.isSessionValid()) {
			mHandler.post(new Runnable() {
				public void run() {
					mAsyncRunner.logout(mActivity, new LogoutRequestListener());
				}
			});
		}
	}
	
	/**
	 * On success the stored session is cleared on the handler thread; on any error it is only
	 * logged and SessionStore keeps its data.
	 */
	private class LogoutRequestListener implements AsyncFacebookRunner.RequestListener {
		public void onComplete(String response, Object state) {
		    // callback should be run in the original thread, 
		    // not the background thread
			mHandler.post(new Runnable() {
			    public void run() {
			    	onLogoutFinished();
			    }
			});
		}
		protected void onLogoutFinished() {
			SessionStore.clear(mActivity);		
		}
	    public void onIOException(IOException e, Object state) {
	    	Log.e("Facebook", e.getMessage());
	    	e.printStackTrace();
	    }
		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
	    	Log.e("Facebook", e.getMessage());
	    	e.printStackTrace();
		}
		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
	    	Log.e("Facebook", e.getMessage());
	    	e.printStackTrace();
		}
		@Override
		public void onFacebookError(FacebookError e, Object state) {
	    	Log.e("Facebook", e.getMessage());
	    	e.printStackTrace();
		}
	}		


    private class PublishRequestListener extends RetryRequestListener {
    	
    	static final String mName = "BuddyRush Android";
    	static final String mLink = "http://apps.facebook.com/buddyrush/";
		static final String mImageSrc = "http://cfile6.uf.tistory.com/image/1856F6334CB6BDFA19A03A";
    	
    	private String mCaption;
    	private String mDescription;
    	private String mMessage;
    	private String mImageUrl;
    	
    	public PublishRequestListener(String caption, String description, String message, String imageUrl) {
    		mCaption = caption;
    		mDescription = description;
    		mMessage = message;
    		// A null imageUrl falls back to the fixed default picture.
    		if (imageUrl == null) {
    			mImageUrl = mImageSrc;
    		} else {
    			mImageUrl = imageUrl;
    		}
    	}
    	
		protected void request() {
			
	    	Bundle params = new Bundle();
	    	params.putString("name", mName);
	    	params.putString("caption", mCaption);
	    	params.putString("description", mDescription);
	    	params.putString("message", mMessage);
	    	params.putString("picture", mImageUrl);
	    	params.putString("link", mLink);
	    	
	    	// Graph POST to me/feed with the name, caption, description, message, picture and link
	    	// set above.
	    	mAsyncRunner.request("me/feed",
	    			params, "POST", this, null);
		}

		@Override
		protected void onRequestFailed(String msg) {
			UnityPlayer.UnitySendMessage("session", "ErrorPublish", msg);
		}

		@Override
		protected void onRequestSucceed(String response) {
			UnityPlayer.UnitySendMessage("session", "didPublish", "");
		}
    }

	/**
	 * Base for Graph listeners: it turns any error callback into up to mRetryCount re-sends of the
	 * same request, then one onRequestFailed.
	 */
	private abstract class RetryRequestListener implements AsyncFacebookRunner.RequestListener {

		/**
		 * Belongs to one listener object and is shared across its re-sends: failures at counts 3,
		 * 2 and 1 each retry, and the fourth failure calls onRequestFailed, so four attempts in
		 * all.
		 */
		private int mRetryCount = 3;

		protected abstract void onRequestSucceed(String response);
		protected abstract void onRequestFailed(String msg);
		protected abstract void request();

		/**
		 * Only a FacebookError from parsing counts as failure; a JSONException is ignored so the
		 * raw response, such as the FQL array, still reaches onRequestSucceed.
		 */
		public final void onComplete(String response, Object state) {
			try {
		        Util.parseJson(response);
			} catch (JSONException e) {
			} catch (FacebookError e) {
			    callFailedAfterRetry(e.toString());
			    return;
			}
			onRequestSucceed(response);
		}

		/**
		 * Re-sending calls request() with this same listener, which is how the count carries over
		 * between attempts.
		 */
		private void callFailedAfterRetry(String msg) {
			if (mRetryCount > 0) {
				Log.w("FacebookTest", msg + ", Count: " + mRetryCount);
				--mRetryCount;
				request();
			} else {
				onRequestFailed(msg);
			}
		}

		public final void onIOException(IOException e, Object state) {
			callFailedAfterRetry(e.toString());
		}

		@Override
		public final void onFileNotFoundException(FileNotFoundException e, Object state) {
		    callFailedAfterRetry(e.toString());
		}

		@Override
		public final void onMalformedURLException(MalformedURLException e, Object state) {
		    callFailedAfterRetry(e.toString());
		}

		@Override
		public final void onFacebookError(FacebookError e, Object state) {
		    callFailedAfterRetry(e.toString());
		}
	}
    
    /**
     * Runs onAfterLogin at once when the session is valid, otherwise after a successful authorize
     * dialog; any dialog error or a cancel goes to onLoginError.
     */
    private abstract class AfterLoginRequestListener implements Facebook.DialogListener {

    	public void startRequest() {
        	if (mFacebook.isSessionValid()) {
    			onAfterLogin();    			
    		} else {
    	        mFacebook.authorize(mActivity, mPermission, -1, this);
    		}
    	}
    	
        /**
         * The new token is saved before continuing, so the next plugin instance can restore it.
         */
        public final void onComplete(Bundle values) {
            SessionStore.save(mFacebook, mActivity);

			onAfterLogin();
    	}

        
        public final void onFacebookError(FacebookError error) {
        	onLoginError(error.getMessage());
        }
        
        public final void onError(DialogError e) {
        	onLoginError(e.getMessage());
        }
        
        @Override
        public final void onCancel() {
        	onLoginError("Action Canceled");
        }

        
        protected abstract void onLoginError(String msg);
    	protected abstract void onAfterLogin();

    }

	/**
	 * Passes an activity result to the Facebook object so an authorize flow started by
	 * startRequest can complete.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	    mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
}
