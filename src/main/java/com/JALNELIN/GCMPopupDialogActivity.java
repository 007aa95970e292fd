/*
 * Shows a push message as a modal dialog, using the "title" and "message" intent extras. It first
 * wakes the screen, shows over the lock screen and vibrates. OK unlocks the keyguard, starts
 * BuddyRushActivity in a new task and closes the dialog. Close finishes both this activity and the
 * running game activity.
 */
package com.JALNELIN;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.WindowManager;

import com.normevan.BuddyRushR.BuddyRushActivity;
import com.normevan.BuddyRushR.R;

public class GCMPopupDialogActivity extends Activity {
	private static final String TAG = "GCMPopupDialogActivity";
	
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored so the anonymous button listeners below can start activities with this activity
		// as the context.
		context = this;
		
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		
		wakeUp(); //device wakeup	
		vibrate();
		
		AlertDialog.Builder altBuilder = new AlertDialog.Builder(this);
		// Not cancelable, so the user can leave the dialog only through one of its two buttons.
		altBuilder.setTitle(title)
		          .setMessage(message)
		          .setIcon(R.drawable.app_icon)
		          .setCancelable(false)
		          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        	 public void onClick(DialogInterface dialog, int which) {
		        		 GCMLog.i(TAG, "OK button is clicked.");
		        		 
		        		 Intent intent = new Intent(context, BuddyRushActivity.class);
		        		 // NEW_TASK lets the game start even when no task of the app is in the
		        		 // foreground.
		        		 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        		 // Unlocking comes before startActivity so the game does not open behind
		        		 // the lock screen.
		        		 unlockKeygaurd(); //device unlock
		        		 context.startActivity(intent);
		        		 
		        		 finish();
		        	 } 
		          })
		          .setNegativeButton("Close", new DialogInterface.OnClickListener() {
		        	  public void onClick(DialogInterface dialog, int which) {
		        		  GCMLog.i(TAG, "Close button is clicked.");
		        		  
			        	  dialog.dismiss();
			        	  finish();
			        	  
			        	  // The game activity may not be running, for example when the push
			        	  // arrived with the app closed, so the static reference is checked before
			        	  // finishing it.
			        	  if (BuddyRushActivity.mActivity != null) {
				        	  BuddyRushActivity.mActivity.finish(); // application exit
			        	  }
			          }
		          });
		
        AlertDialog alert = altBuilder.create();
        alert.show();
        
        GCMLog.i(TAG, "AlterDialog Createion is successed.");
    }
	
	@SuppressWarnings("deprecation")
	private void wakeUp() {
		// These window flags let this activity appear over the lock screen and dismiss a keyguard
		// that has no security.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD  |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); 
		
	    PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE); 
		PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "BuddyRush");
		// The timed acquire releases the wake lock by itself after 5000 ms, so no release call is
		// needed.
		wakelock.acquire(5000); //5초 동안 wakelock을 걸어둠
	}
	
	private void vibrate() {
		Vibrator vibrate = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates once for 1000 ms.
		vibrate.vibrate(1000); 
	}
		
	@SuppressWarnings("deprecation")
	private void unlockKeygaurd() {
		KeyguardManager kmanager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		final KeyguardManager.KeyguardLock keyguardlock = kmanager.newKeyguardLock("BuddyRush");
		// Disables the keyguard right away; exitKeyguardSecurely then asks for the secure unlock
		// if one is set.
		keyguardlock.disableKeyguard();
		
		// The keyguard is re-enabled once the secure exit ends, whether it succeeded or not.
		kmanager.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
			@Override
			public void onKeyguardExitResult(boolean success) {
				if (success) {
					GCMLog.i(TAG, "Unlocking Keyguard success");
				}
				keyguardlock.reenableKeyguard();
			}
		});
	}
}
