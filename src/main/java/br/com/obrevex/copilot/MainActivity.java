package br.com.obrevex.copilot;

import android.app.Activity;

/** The launcher: web app shell and its page bridge (skeleton; the launcher issue builds it). */
public final class MainActivity extends Activity {
}
