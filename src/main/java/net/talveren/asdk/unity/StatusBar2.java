/*
 * Subclass of StatusBar that only forwards the Context to its parent constructor.
 */
package net.talveren.asdk.unity;

import android.content.Context;

import net.talveren.asdk.api.ui.StatusBar;

public class StatusBar2 extends StatusBar {
    
    public StatusBar2(Context context) {
        super(context);
    }
    
}
