/* Stand-in for Flutter's embedding (comes with the Flutter engine, not served): the engine's plug-ins. */
package io.flutter.embedding.engine.plugins;

/**
 * The plug-ins of a FlutterEngine.
 */
public interface PluginRegistry {

    /**
     * Attaches the plug-in to the engine and, when an activity is attached, to the activity.
     */
    void add(FlutterPlugin plugin);
}
