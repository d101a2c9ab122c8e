// Stand-in for the Cocos2d-x engine's activity: the engine and the native game are not part of this project.
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Empty here: no GL view, no native engine.
 */
public class Cocos2dxActivity extends Activity {
}
