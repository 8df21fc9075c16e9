/* Stand-in for Flutter's embedding (comes with the Flutter engine, not served): an ActivityAware's activity. */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * The activity an ActivityAware plug-in is attached to.
 */
public interface ActivityPluginBinding {

    Activity getActivity();
}
