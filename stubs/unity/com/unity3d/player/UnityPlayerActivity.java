// Stand-in for Unity's UnityPlayerActivity (the Unity engine is not part of this project):
// a plain Activity, so that MainActivity builds and runs as the game's activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
