/*
 * Subclasses the Unity game activity and adds nothing to it.
 */
package com.draderel.unityutilities;

import com.unity3d.player.UnityPlayerActivity;

public class UnityPluginActivity extends UnityPlayerActivity {
}
