package io.dcloud.share.mm;

import android.app.Activity;

/**
 * Stand-in for the uni-app runtime's WeChat callback activity. The WeChat share, sign-in and pay
 * service behind it is not rebuilt: this is a plain Activity that lets the app's subclass start.
 */
public class AbsWXCallbackActivity extends Activity {
}
