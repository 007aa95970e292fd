/*
 * Shows a single status bar widget over the Unity activity in one of four corners and removes it
 * again. All view work is posted to the UI thread with runOnUiThread. show builds one full-screen
 * RelativeLayout on first use, adds it to the activity once, and then places a new StatusBar in it
 * with alignment rules derived from the position code. mLayout and mStatusBar are shared between
 * show and dismiss.
 */
package net.talveren.asdk.unity;

import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import net.talveren.asdk.api.ui.StatusBar;

public class WidgetPlugin {
    public static WidgetPlugin plugin = new WidgetPlugin();
    
    private RelativeLayout mLayout = null;
    private StatusBar mStatusBar = null;

    /**
     * Corner codes accepted by show. Code 2 is not listed; it and any other unlisted value are
     * placed top-right, because isBottom and isLeft both return false for them.
     */
    private static final int POSITION_TOPLEFT = 0;
    private static final int POSITION_BOTTOMLEFT = 1;
    private static final int POSITION_TOPRIGHT = 3;
    private static final int POSITION_BOTTOMRIGHT = 4;
    
    private WidgetPlugin() {
    }

    public static WidgetPlugin getInstance() {
        return plugin;
    }

    /**
     * True only for codes 1 and 4; for example, 3 gives false, so the bar is aligned to the top.
     */
    private boolean isBottom(int position) {
        boolean result = false;
        
        switch (position) {
            case POSITION_BOTTOMLEFT:
            case POSITION_BOTTOMRIGHT:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    private boolean isLeft(int position) {
        boolean result = false;
        switch (position) {
            case POSITION_TOPLEFT:
            case POSITION_BOTTOMLEFT:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    
    public void show(final int position, final boolean usesCaptureButton, final boolean canExpand) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // The overlay layout is made once and kept for later calls, so repeated show calls
                // do not stack extra content views on the activity.
                if (mLayout == null) {
                    mLayout = new RelativeLayout(UnityPlayer.currentActivity);
                    mLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
                    UnityPlayer.currentActivity.addContentView(mLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
                }
                if (mStatusBar != null) {
                    dismiss();
                }
                // status bar type: 0 = fixed, 2 = expands from the left, 1 = expands from the right
                int type = 0;
                // Expansion direction follows the side: position 1 with canExpand gives type 2,
                // and position 4 gives type 1; without canExpand the type stays 0 whatever the
                // corner.
                if (canExpand) {
                    if (isLeft(position)) {
                        type = 2;
                    } else {
                        type = 1;
                    }
                }
                mStatusBar = new StatusBar(UnityPlayer.currentActivity, type, usesCaptureButton);
                // The bar is sized to its content and pinned by one vertical and one horizontal
                // rule; for position 4 these are ALIGN_PARENT_BOTTOM and ALIGN_PARENT_RIGHT.
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (isBottom(position)) {
                    param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                } else {
                    param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }
                if (isLeft(position)) {
                    param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                } else {
                    param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
                mLayout.addView(mStatusBar, param);
            }
        });
    }

    /**
     * Also posted to the UI thread. If show has never built the layout it does nothing; otherwise
     * it removes the current bar from the layout and clears the reference.
     */
    public void dismiss() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mLayout != null) {
                    mLayout.removeView(mStatusBar);
                    mStatusBar = null;
                }
            }
            
        });
       
    }


}
