/* Stand-in for Flutter's embedding (comes with the Flutter engine, not served): activity callbacks of a plug-in. */
package io.flutter.embedding.engine.plugins.activity;

/**
 * A plug-in that wants the activity its engine is attached to.
 */
public interface ActivityAware {

    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
