// Stand-in for Firebase's Unity player activity, the game screen that a tap on a notification
// opens. Unity is an engine and is not rebuilt here: this bare activity lets the service's intent
// name a real class.
package com.google.firebase;

import android.app.Activity;

public class MessagingUnityPlayerActivity extends Activity {
}
