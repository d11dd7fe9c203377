// Stand-in for Mob's MobApplication: the share SDK's Application base, with nothing to set up
// here since OnekeyShare hands on to Android's share chooser.
package com.mob;

import android.app.Application;

public class MobApplication extends Application {
}
