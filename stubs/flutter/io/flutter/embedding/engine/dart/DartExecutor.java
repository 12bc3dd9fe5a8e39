// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor (the Flutter embedding is on
// no registry). No Dart VM runs: the engine's messenger keeps one native handler per channel name,
// and the "Dart side" (the host driver, tests) talks to it through the methods under "Dart side".
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class DartExecutor implements BinaryMessenger {
    /** What Dart does with a call native code sends it on channel. */
    public interface DartHandler {
        void onMethodCall(String channel, MethodCall call, MethodChannel.Result result);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, EventChannel.EventSink> listeners = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DartHandler dartHandler;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Dart answers on the main thread in a later message, as through the real engine. Without a
     * Dart handler the call is not implemented (Flutter's MissingPluginException).
     */
    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        MethodChannel.Result reply = new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                post(() -> callback.success(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                post(() -> callback.error(errorCode, errorMessage, errorDetails));
            }

            @Override
            public void notImplemented() {
                post(() -> callback.notImplemented());
            }

            private void post(Runnable answer) {
                if (callback != null) {
                    mainHandler.post(answer);
                }
            }
        };
        DartHandler dart = dartHandler;
        if (dart == null) {
            reply.notImplemented();
        } else {
            dart.onMethodCall(channel, call, reply);
        }
    }

    @Override
    public void sendEvent(String channel, Consumer<EventChannel.EventSink> event) {
        EventChannel.EventSink listener = listeners.get(channel);
        if (listener != null) {
            event.accept(listener);
        }
    }

    // Dart side

    public void setDartHandler(DartHandler handler) {
        dartHandler = handler;
    }

    /**
     * Dart calls a native method. No handler on the channel answers notImplemented; a handler's
     * RuntimeException is answered as error("error", message, null), as Flutter does. Another
     * exception (Kotlin throws checked ones too) is logged and answered empty, which Dart sees as
     * not implemented.
     */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        } catch (Exception e) {
            Log.e("DartMessenger", "Uncaught exception in binary message listener", e);
            result.notImplemented();
        }
    }

    /** Dart listens on an event channel: events reach listener; a refused listen reaches its error. */
    public void listen(String channel, Object arguments, EventChannel.EventSink listener) {
        listeners.put(channel, listener);
        invokeMethod(channel, new MethodCall("listen", arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                listeners.remove(channel);
                listener.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
                listeners.remove(channel);
                listener.error("error", "No stream handler on " + channel, null);
            }
        });
    }
}
