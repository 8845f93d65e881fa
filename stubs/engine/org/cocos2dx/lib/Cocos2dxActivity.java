// Stand-in for the cocos2d-x engine's own activity, which no registry serves:
// the game's real activity extends it. Here it is only the class that
// NormalNodifyService.showNotification names in its notification's intent.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
