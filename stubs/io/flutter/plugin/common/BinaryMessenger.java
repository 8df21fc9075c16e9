/* Stand-in for Flutter's embedding (comes with the Flutter engine, not served): the channel messenger. */
package io.flutter.plugin.common;

/**
 * Carries method calls between the host side (Dart in a real app; a test or example here) and the
 * platform handlers registered per channel name. Unlike Flutter's, it passes MethodCall objects,
 * with no codec.
 */
public interface BinaryMessenger {

    /**
     * Registers the handler for a channel; null removes it.
     */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /**
     * Delivers the call to the channel's handler, which answers through result; a channel with no
     * handler answers result.notImplemented().
     */
    void send(String channel, MethodCall call, MethodChannel.Result result);
}
