// Stand-in for the YouTube Android Player API, which no registry serves: the activity a screen
// holding a YouTubePlayerView extends.
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * A plain Activity: the stand-in player needs no lifecycle handling from it.
 */
public class YouTubeBaseActivity extends Activity {
}
