/* Stand-in for Flutter's embedding (comes with the Flutter engine, not served): one method call. */
package io.flutter.plugin.common;

import java.util.Map;

/**
 * A method name with its arguments, usually a Map of named values.
 */
public final class MethodCall {

    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * @return the named value of a Map argument, or null when there are no arguments or no such
     *         key; arguments other than a Map throw ClassCastException
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
