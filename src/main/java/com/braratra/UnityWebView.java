/*
 * Shows a web page inside the running Unity activity as a full-screen overlay that has a close
 * button. The static loadURL switches to the UI thread, builds a WebViewLayout, attaches it to the
 * activity's content and then loads the address. WebViewLayout owns a JavaScript-enabled WebView
 * and an ImageButton, re-lays them out whenever its own size changes, and tears itself down from
 * the button or the Back key. The layout also consumes every key and touch event, so nothing
 * beneath the overlay gets input while it is shown.
 */
package com.braratra;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;

import com.normevan.BuddyRushR.R;
import com.unity3d.player.UnityPlayer;

public class UnityWebView {

	private static final String TAG = "UnityWebView";
	
	/**
	 * Absolute-positioned overlay; children are placed by explicit x/y in onSizeChanged rather
	 * than by a layout pass.
	 */
	public static class WebViewLayout extends AbsoluteLayout {
		
		
		WebViewLayout(Context c) {
			super(c);
			
			mContext = c;
			
			
		    // Translucent black backdrop shows through the 20 px margin left around the web view.
		    setBackgroundColor(0xBB000000);
		    
		    
		    mWebView = new WebView(mContext);
		    mWebView.setFocusable(true);
		    mWebView.setBackgroundColor(0xFFFFFFFF);
		    mWebView.setWebViewClient(new WebViewClient() {

                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                	view.loadUrl(url);
                	return false;
                }
            });
	      
		    mWebView.setWebChromeClient(new WebChromeClient() {
		    	public void onCloseWindow (WebView window) {
		    	}
		    });
		    
		    WebSettings webSettings = mWebView.getSettings();
		    webSettings.setJavaScriptEnabled(true);

		    addView(mWebView);
		    // Starts on a blank page so the view has content before loadUrl supplies the real
		    // address.
		    mWebView.loadUrl("about:blank");
		    
		    
		    mCloseButton = new ImageButton(mContext);
		    mCloseButton.setBackgroundResource(R.drawable.btn_close);
		    mCloseButton.setPadding(0, 0, 0, 0);
		    mCloseButton.setMaxWidth(32);
		    mCloseButton.setMaxHeight(32);
		    mCloseButton.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    	      close();
		    	}
		    });
		    
		    // Placed at 0,0 for now; onSizeChanged moves it to the right edge once the size is
		    // known.
		    addView(mCloseButton, new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
	                LayoutParams.WRAP_CONTENT,
	                0, 0));
		  }

		  /**
		   * Detaches the children, destroys the WebView and removes this layout from its parent,
		   * so the instance cannot be shown again; loadURL builds a fresh one each time.
		   */
		  protected void close() {

		     removeView(mCloseButton);
		     removeView(mWebView);
		     setVisibility(View.GONE);
		     mWebView.destroy();
		     ((ViewGroup) getParent()).removeView(this);
		  }

		  @Override
		  protected void onSizeChanged(int w, int h, int ow, int oh) {
		    super.onSizeChanged(w, h, ow, oh);
		    // Null checks matter because a size change can arrive while fields are unset. Example:
		    // an 800x480 layout gives a 760x440 web view at (20,20) and puts the button at x=756,
		    // y=0.
		    if (mWebView != null)
		       mWebView.setLayoutParams(new AbsoluteLayout.LayoutParams(w - 40, h - 40, 20, 20));
		    if (mCloseButton != null) {
		                mCloseButton.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
		                        LayoutParams.WRAP_CONTENT,
		                        w - 44, 0));
	        }
		  }

		  public void loadUrl(String url) {
			    mWebView.loadUrl(url);
			    // Gives the web view focus so that key input goes to the page.
			    mWebView.requestFocus(View.FOCUS_DOWN);
		  }
		
		  static WebViewLayout layout = null;
		  
		  WebView mWebView  = null;

		  ImageButton mCloseButton = null;
		 
		  Context mContext;

		  @Override
		  public boolean dispatchKeyEvent(KeyEvent event)
		  {
			  // The children see the event first; returning true afterwards keeps it from reaching
			  // the Unity view below.
			  super.dispatchKeyEvent(event);
			  
		      // Back key closes the web view
		      if ( mWebView != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		      {
		    	  close();
		      }
		      return true;
		  }
		  
		  @Override
		  public boolean dispatchTouchEvent(MotionEvent event)
		  {
			  // Returning true marks every touch as handled, including touches on the backdrop
			  // outside the web view.
			  super.dispatchTouchEvent(event);
			  
			  return true;
		  }
	}

	
	
	/**
	 * Can be called from any thread. All view work is posted to the UI thread of
	 * UnityPlayer.currentActivity.
	 */
	public static void loadURL(final String url) {
	    final Activity activity = UnityPlayer.currentActivity;
	    activity.runOnUiThread(new Runnable() {
	    	public void run() {
	    		WebViewLayout layout  = new WebViewLayout (activity); 
		    	
		    	activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		    	
		    	layout.loadUrl(url);
	    	}
	    });
	}
}
