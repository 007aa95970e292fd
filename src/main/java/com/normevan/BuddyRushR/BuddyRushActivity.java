package com.normevan.BuddyRushR;

import com.normevan.BRPlugins.BuddyRushCommonActivity;

/**
 * The game activity that Android launches; all of its work is in BuddyRushCommonActivity.
 */
public class BuddyRushActivity extends BuddyRushCommonActivity {
}
