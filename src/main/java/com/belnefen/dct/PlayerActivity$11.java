package com.belnefen.dct;

import com.belnefen.dialog.PopupDialog;

final class PlayerActivity$11 implements Runnable {
    final PlayerActivity activity;

    PlayerActivity$11(PlayerActivity playeractivity) {
        super();
        activity = playeractivity;
    }

    @Override
    public final void run() {
    	// The popup appears only when the activity is registered. Showing it clears the static
    	// popupEnabled flag and closes an open GuideActivity.
    	if(activity.registered) {
    		PopupDialog dialog = new PopupDialog(activity);
    		dialog.show();
    		PlayerActivity.popupEnabled = false;
    		
    		if(GuideActivity.instance != null) GuideActivity.instance.finish();
    	}
    }
}
