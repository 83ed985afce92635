/*
 * Connects Facebook login and link sharing to a Unity listener. init starts the SDK, creates a
 * CallbackManager and registers a login callback on it. shareFeed or feed shows a share dialog
 * when an access token exists. Otherwise it saves the link fields and starts a login, and the
 * login callback posts that saved feed once. Both flows report through the queue given to
 * setQueueMessage to the Unity callback handler, as OnFBLogin or OnFBFeed with "true" or "false".
 * init must run before Login or feed, because they use the activity and callback manager it
 * stores.
 */
package kr.co.sysavan.ssgamelib;

import android.app.Activity;
import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.internal.ShareFeedContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;

import kr.co.sysavan.ssgamelib.unity.SSUnityCBHandler;

public class NativeFacebookManager {

	/**
	 * Lazily created single instance that shareFeed and Login go through, so state set on it by
	 * init is what they see.
	 */
	private static NativeFacebookManager sInst = null; 
	/**
	 * The queue, listener handler and Unity handler are static, so they are shared by every
	 * instance, not just the singleton.
	 */
	static CommonGLQueueMessage mQueueMessage = null;
	static NativeFacebookManagerUnityHandler	mUnityHandler = null;
	static SSUnityCBHandler mUnityCBHandler = null;
	
	private Context								mCtx = null;
	private CallbackManager						mCBManager = null;
	private Activity							mAct = null;

	/**
	 * Set by feed when it has to log in first, and cleared by each outcome of the login callback,
	 * so a saved feed is posted at most once.
	 */
	private boolean								mNeedFeed = false;
	private String 								mLinkCaption		= "";
	private String 								mLink					= "";
	private String 								mLinkName			= "";
	private String 								mLinkDesc			= "";



	private String mUnityListener = "";

	public interface NativeFacebookManagerUnityHandler
	{
		public void onFBLogin(boolean succ);
		public void onFBFeed(boolean succ);
	}
	
	public static NativeFacebookManager sharedInstance()
	{
		if (sInst == null)
			sInst = new NativeFacebookManager();
		return sInst;
	}
	

	/**
	 * The result goes through the queue rather than straight to Unity. If no Unity callback
	 * handler is set, the result is dropped.
	 */
	public void onFBLogin(final boolean succ) {
		mQueueMessage.run(new Runnable() {
			@Override
			public void run() {
				if (mUnityCBHandler != null) {
					mUnityCBHandler.CallFunc(mUnityListener, "OnFBLogin", succ ? "true" : "false");
				}
			}
		});
	}

	public void onFBFeed(final boolean succ) {
		mQueueMessage.run(new Runnable() {
			@Override
			public void run() {
				if (mUnityCBHandler != null) {
					mUnityCBHandler.CallFunc(mUnityListener, "OnFBFeed",
							succ ? "true" : "false");
				}
			}
		});
	}
	
	public void setUnityListener(String l) {
		mUnityListener = l;
	}
	
	public void setUnityCBHandler(SSUnityCBHandler h)
	{
		mUnityCBHandler = h;
	}
	
	public void setQueueMessage(CommonGLQueueMessage q)
	{
		mQueueMessage = q;
	}
	
	public void setUnityHandler(NativeFacebookManagerUnityHandler h)
	{
		mUnityHandler = h;
	}
	
	/**
	 * Holds the callback manager that init created, and null before init runs. Both the login
	 * callback and each share dialog callback are registered on it.
	 */
	public CallbackManager getCallBackManager() {
		return mCBManager;
	}
	
	public Activity getActivity() {
		return mAct;
	}

	public void init(Context ctx, Activity act)
	{
		mCtx = ctx;
		mAct = act;
		
		FacebookSdk.sdkInitialize(mCtx);
		mCBManager = CallbackManager.Factory.create();
		// Only the login outcome is handled here. Success may also post the pending feed, while
		// cancel and error only drop it.
		LoginManager.getInstance().registerCallback(mCBManager, new FacebookCallback<LoginResult>() {
	        @Override
	        public void onSuccess(LoginResult loginResult) {
	        	onFBLogin(true);
	        	
	        	// a feed requested before login is posted now
	        	if (mNeedFeed) {
	        		// afterLogin is true here, so if the token is still missing, feed does not
	        		// start another login.
	        		feed(mLinkName, mLinkDesc, mLinkCaption, mLink, true);
	        		 		
	        		mLinkCaption		= "";
	        		mLink				= "";
	        		mLinkName			= "";
	        		mLinkDesc			= "";
				}
	        	
	        	mNeedFeed = false;
	        }

	        @Override
	        public void onCancel() {
	        	mNeedFeed = false;
	        	onFBLogin(false);
	        }

	        @Override
	        public void onError(FacebookException error) {
	        	mNeedFeed = false;
	        	onFBLogin(false);
	        }
	    });
	}
	
	public void Login()
	{
		// Does nothing until init has stored an activity.
		Activity act = NativeFacebookManager.sharedInstance().getActivity();
		if (act != null) {
			LoginManager.getInstance().logInWithReadPermissions( act, Arrays.asList("public_profile", "user_friends"));			
		}
	}
	
	/**
	 * Posting needs a current access token. Without one, and only on a first attempt, the link
	 * fields are kept for the login callback to use.
	 */
	public void feed(String linkName, String linkDesc, String linkCaption, String link, boolean afterLogin)
	{
		if (isLoggedIn()) {
			
			ShareDialog shareDialog = new ShareDialog(mAct);
			// A new dialog, and a new callback on the shared manager, is created for each call.
			shareDialog.registerCallback(mCBManager, new FacebookCallback<Sharer.Result>() {
				@Override
				public void onSuccess(Sharer.Result result) {
					String postId = result.getPostId();
			    	// Success counts only when the result carries a non-empty post id, so a null
			    	// or empty id is reported as false.
			    	boolean ok = (postId != null && !postId.isEmpty());
			    	onFBFeed(ok);        	
				}
				
				@Override
				public void onError(FacebookException error) {
					onFBFeed(false);
				}
				
				@Override
				public void onCancel() {
					onFBFeed(false);
				}
			});
			
			if (ShareDialog.canShow(ShareLinkContent.class)) {
					
				ShareFeedContent feedContent = new ShareFeedContent.Builder()
				    .setLinkCaption( linkCaption )
				    .setLink( link )
				    .setLinkDescription( linkDesc )
				    .setLinkName( linkName )
				    .build();
				
				shareDialog.show(feedContent);
			}					
		} else {
			// A call made from the login callback is not retried. This keeps a failed token check
			// from looping through Login.
			if (afterLogin == false) {
				mLinkCaption		= linkCaption;
				mLink				= link;
				mLinkName			= linkName;
				mLinkDesc			= linkDesc;
				mNeedFeed = true;
				Login();
			}
		}		
	}

	/**
	 * Logged in means only that the SDK holds an access token; no permissions are checked.
	 */
	public boolean isLoggedIn() {
		AccessToken at = AccessToken.getCurrentAccessToken();
		return at != null;
	}
	
	public static void shareFeed(String linkName, String linkDesc, String linkCaption, String link) {
		NativeFacebookManager.sharedInstance().feed(linkName, linkDesc, linkCaption, link, false);		
	}
	
}
