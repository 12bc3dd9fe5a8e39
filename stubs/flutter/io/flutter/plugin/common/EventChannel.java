// Stand-in for Flutter's io.flutter.plugin.common.EventChannel (the Flutter embedding is on no
// registry). Dart's "listen" arrives as a method call on the channel, as in Flutter; events go back
// through BinaryMessenger.sendEvent.
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new IncomingStreamRequestHandler(handler));
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Flutter's EventSink also has endOfStream, so native code cannot end a stream here.
     */
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);
    }

    private final class IncomingStreamRequestHandler implements MethodChannel.MethodCallHandler {
        private final StreamHandler handler;
        private EventSink activeSink;

        IncomingStreamRequestHandler(StreamHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onMethodCall(MethodCall call, MethodChannel.Result result) {
            if ("listen".equals(call.method)) {
                // A second listen restarts the stream: the old one is cancelled first.
                if (activeSink != null) {
                    activeSink = null;
                    handler.onCancel(null);
                }
                EventSink sink = new Sink();
                activeSink = sink;
                try {
                    handler.onListen(call.arguments, sink);
                    result.success(null);
                } catch (RuntimeException e) {
                    activeSink = null;
                    result.error("error", e.getMessage(), null);
                }
            } else {
                // A "cancel" from Dart also lands here and is answered notImplemented without
                // calling onCancel, while Flutter ends the active stream, calls onCancel and
                // answers success.
                result.notImplemented();
            }
        }

        /** Events of a cancelled stream are dropped. */
        private final class Sink implements EventSink {
            @Override
            public void success(Object event) {
                if (activeSink == this) {
                    messenger.sendEvent(name, dart -> dart.success(event));
                }
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                if (activeSink == this) {
                    messenger.sendEvent(name, dart -> dart.error(errorCode, errorMessage, errorDetails));
                }
            }
        }
    }
}
