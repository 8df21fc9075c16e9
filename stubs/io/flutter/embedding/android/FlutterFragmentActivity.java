/* Stand-in for Flutter's embedding (comes with the Flutter engine, not served): the host activity. */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * An activity that owns a FlutterEngine. Unlike Flutter's it is a plain Activity and shows no
 * Flutter view.
 */
public class FlutterFragmentActivity extends Activity {

    private FlutterEngine flutterEngine;

    /**
     * Builds the engine, lets the subclass configure it (register plug-ins), then attaches this
     * activity to the engine's plug-ins.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
        flutterEngine.attachToActivity(this);
    }

    /**
     * Called once from onCreate with the new engine; empty here.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /**
     * @return the engine built in onCreate, or null before it
     */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            flutterEngine.detachFromActivity();
        }
        super.onDestroy();
    }
}
