// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (the Flutter embedding is on no
// registry). No Dart VM runs here, so messages pass in-process as decoded objects instead of
// encoded ByteBuffers.
package io.flutter.plugin.common;

import java.util.function.Consumer;

public interface BinaryMessenger {
    /** Sets the native handler for what Dart sends on channel; one per channel name, null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Native to Dart: a method call; callback (may be null) receives Dart's answer on the main thread. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);

    /** Native to Dart: an event for the stream Dart listens to on channel (dropped when none). */
    void sendEvent(String channel, Consumer<EventChannel.EventSink> event);
}
