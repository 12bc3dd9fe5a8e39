/*
 * Captures a Flutter screen in two asynchronous stages. First it asks the external Flutter engine
 * for its render tree, stores the tree in the SnapshotState and finds the SurfaceView or
 * TextureView the engine draws to. Then it copies that surface's pixels into a bitmap supplied by
 * a painter. recordFlutterTree chains both stages, while captureViewTree instead has the engine
 * turn the render tree into a native View tree. Every failure goes through reportError, which
 * informs the optional WindowFinder and ends the caller's callback with success false; the handler
 * field, created by recordFlutterTree, delivers pixel-copy results.
 */
package com.soltefen.mobile.processor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewParent;

import com.soltefen.mobile.ContextHelper;
import com.soltefen.mobile.FlutterEngineProvider;
import com.soltefen.mobile.Glassbox;
import com.soltefen.mobile.common.CollectionUtils;
import com.soltefen.mobile.common.RenderSettings;
import com.soltefen.mobile.element.ViewElement;
import com.soltefen.mobile.event.SnapshotState;
import com.soltefen.mobile.external.plugins.ExternalFlutterEngine;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.model.factory.DeviceFactory;
import com.soltefen.mobile.stats.WindowFinder;
import com.soltefen.mobile.ui.ActivityProvider;
import com.soltefen.mobile.ui.ElementFactory;
import com.soltefen.mobile.ui.ServiceContext;
import com.soltefen.mobile.utils.Action;
import com.soltefen.mobile.utils.ReflectionUtils;

import java.util.List;
import java.util.Map;

/**
 * Holds the services fetched once at construction. The engine provider, by contrast, is looked up
 * anew on each getFlutterEngine call, so a provider present at call time is used even if it was
 * absent at construction.
 */
public class FlutterTreeRecorder {

    public static final Logger logger = LogFactory.getLogger(FlutterTreeRecorder.class);
    /**
     * Pixels per density-independent pixel for the display, e.g. 2.625 on a 420 dpi screen (420 /
     * 160); it is passed to the engine when it builds the native tree.
     */
    public final float pixelDensity;

    public final ServiceContext serviceLocator;
    public final RenderSettings renderSettings;
    public final ActivityProvider activityProvider;
    /**
     * Not final, and null until the first recordFlutterTree call; SurfaceBitmapAction hands
     * whatever it holds to copyPixels, so calling copySurfaceBitmap before any recordFlutterTree
     * passes null.
     */
    public Handler handler;

    public FlutterTreeRecorder(ServiceContext aServiceLocator) {
        serviceLocator = aServiceLocator;
        renderSettings = (RenderSettings) serviceLocator.getService(30);
        activityProvider = (ActivityProvider) serviceLocator.getService(2);
        // Computed once, so a later change of display density is not picked up by this instance.
        pixelDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, DeviceFactory.getDisplayMetrics(ContextHelper.getApplicationObject()));
    }

    /**
     * Lets captureFlutterTree attach the render surface it found, so onResult can read it with
     * getView before deciding how to copy pixels.
     */
    public abstract static class RenderTreeCallback implements com.soltefen.mobile.common.ViewCallback<Map<String, Object>> {

        public View view;

        public View getView() {
            return view;
        }

        public void setView(View aView) {
            view = aView;
        }
    }

    /**
     * Runs once the painter has a bitmap: it starts an asynchronous pixel copy from the
     * SurfaceView into that bitmap and reports the outcome from the copy listener, on the
     * handler's thread.
     */
    class SurfaceBitmapAction implements Action<Bitmap, Void> {

        private final SurfaceView surfaceView;
        private final com.soltefen.mobile.common.ViewCallback callback;
        private final WindowFinder windowFinder;

        SurfaceBitmapAction(SurfaceView aSurfaceView, com.soltefen.mobile.common.ViewCallback aCallback, WindowFinder aWindowFinder) {
            surfaceView = aSurfaceView;
            callback = aCallback;
            windowFinder = aWindowFinder;
        }

        @Override
        public Void apply(Bitmap aBitmap) {
            renderSettings.copyPixels(surfaceView, aBitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int aCopyResult) {
                    String resultText = errorMessage(aCopyResult);
                    try {
                        getLogger().log('d',"onPixelCopyResult %s", resultText);
                        if (callback != null) {
                            // Only PixelCopy.SUCCESS counts as success; any other code becomes an
                            // exception carrying its name from errorMessage, e.g. ERROR_TIMEOUT.
                            callback.onResult(null, aCopyResult == PixelCopy.SUCCESS, aCopyResult == PixelCopy.SUCCESS ? null : new Exception("Failed pixel copy with error: " + resultText));
                        }
                    } catch (Throwable t) {
                        getLogger().log('e', "Error in onPixelCopyResult %s", resultText, t);
                        // If the callback itself throws, reportError calls the same callback again
                        // with success false, so a callback may see two calls for one copy.
                        reportError(windowFinder, String.format("Error in onPixelCopyResult %s, e: %s", resultText, t.toString()), callback);
                    }
                }
            }, handler);
            // Returns before the copy finishes; the result arrives only through the listener.
            return null;
        }
    }

    public static Logger getLogger() {
        return logger;
    }

    /**
     * Walks the activity's view elements in order and tests only the first view of each. The first
     * one that is an instance of the Flutter view class wins, and it is recorded as the snapshot
     * root, with the element's floating flag, before being returned. Returns null when none
     * matches, leaving the state unchanged.
     */
    public final View findFlutterView(SnapshotState aSnapshotState) {
        List<ViewElement> elements = activityProvider.getViewElements();
        for (int i = 0; i < elements.size(); i++) {
            ViewElement element = elements.get(i);
            List<View> views = element.getViews(aSnapshotState);
            if (!CollectionUtils.isEmpty(views)) {
                View flutterView = views.get(0);
                if (flutterView != null && ReflectionUtils.getInstance().instanceOf(ElementFactory.flutterViewClassName, flutterView)) {
                    aSnapshotState.setRoot(flutterView, element.isFloating(), SnapshotState.FRAMEWORK_FLUTTER);
                    return flutterView;
                }
            }
        }
        return null;
    }

    /**
     * With a null root the Flutter view is looked up first, which also sets the snapshot root.
     * Returns the engine's render surface only if it is a SurfaceView or TextureView; anything
     * else, including a missing engine, gives null.
     */
    public View resolveRenderSurface(SnapshotState aSnapshotState, View aRoot) {
        View sfcView;
        if (aRoot == null) {
            aRoot = findFlutterView(aSnapshotState);
        }
        // No WindowFinder or callback is passed, so a missing provider here is only logged.
        ExternalFlutterEngine flutterEngine = getFlutterEngine(aRoot, null, null);
        sfcView = flutterEngine != null ? flutterEngine.getFlutterRenderSurface(aRoot) : null;
        if (!isRenderSurface(sfcView)) {
            logger.log('e',"Failure fetching Flutters RenderSurface");
            return null;
        }
        return sfcView;
    }

    /**
     * Null when no engine bridge is found; otherwise the engine converts the render-tree map, with
     * pixelDensity passed as both numeric arguments.
     */
    public View buildViewTree(Map<String, Object> aMap, View view) {
        ExternalFlutterEngine flutterEngine = getFlutterEngine(view, null, null);
        if (flutterEngine == null) {
            return null;
        }
        return flutterEngine.buildNativeViewTree(aMap, pixelDensity, pixelDensity);
    }


    /**
     * Looks the provider up on every call. A missing provider is logged and reported through the
     * given finder and callback, both optional. A present provider may still return null from
     * getFlutterBridge, and that is not reported here.
     */
    public final ExternalFlutterEngine getFlutterEngine(View aDecoView, WindowFinder windowFinder, RenderTreeCallback callback) {
        FlutterEngineProvider flutterEngineProvider = (FlutterEngineProvider) serviceLocator.getService(34);
        if (flutterEngineProvider == null) {
            logger.log('e',"Failure, Flutter Utils is NULL");
            reportError(windowFinder, "Failure, Flutter Utils is NULL", callback);
            return null;
        }
        return flutterEngineProvider.getFlutterBridge(aDecoView);
    }

    /**
     * Turns a PixelCopy result code into its constant name for logs and error text; any code not
     * listed gives ERROR_UNKNOWN.
     */
    public final String errorMessage(int aErrorCode) {
        switch (aErrorCode) {
            case PixelCopy.ERROR_SOURCE_INVALID:
                return "ERROR_SOURCE_INVALID";
            case PixelCopy.ERROR_DESTINATION_INVALID:
                return "ERROR_DESTINATION_INVALID";
            case PixelCopy.ERROR_SOURCE_NO_DATA:
                return "ERROR_SOURCE_NO_DATA";
            case PixelCopy.SUCCESS:
                return "SUCCESS";
            case PixelCopy.ERROR_TIMEOUT:
                return "ERROR_TIMEOUT";
        }
        return "ERROR_UNKNOWN";
    }

    /**
     * This is an asynchronous call.
     * The callback is triggered once flutter responds with the render tree or an error.
     */
    public final void captureFlutterTree(View aDecorView, WindowFinder windowFinder, SnapshotState aSnapshotState, RenderTreeCallback callback) {
        // Reported once, below, whether the provider or its bridge is missing.
        final ExternalFlutterEngine flutterEngine = getFlutterEngine(aDecorView, null, null);
        if (flutterEngine == null) {
            reportError(windowFinder, "Flutter external platform engine was not set", callback);
            return;
        }
        // The decor view is used as the root, and only when it is null does resolveRenderSurface
        // search for the Flutter view. The surface is resolved before the request, so no engine
        // call is made when there is no usable surface.
        final View sfcView = resolveRenderSurface(aSnapshotState, aDecorView);
        if (!isRenderSurface(sfcView)) {
            reportError(windowFinder, "Couldn't fetch Flutters RenderSurface", callback);
            return;
        }
        // Taken just before the request, so the logged duration covers only the engine's round
        // trip.
        final long startTime = System.currentTimeMillis();
        flutterEngine.getRenderTree(new Glassbox.ExternalPlatformEngine.Callback() {
            @Override
            public void success(Object aResult) {
                // A non-Map result and an empty map both count as failure, and the snapshot state
                // is then left untouched.
                if (!(aResult instanceof Map) || ((Map) aResult).isEmpty()) {
                    reportError(windowFinder, "Flutter render tree is not valid or empty",callback);

                    return;
                }
                Map map = (Map) aResult;
                // Stored before the callback runs, so the state holds the tree even if the
                // callback fails.
                aSnapshotState.setRenderTree(map);

                getLogger().log('e',"getFlutterViewTree success took : %d ms", System.currentTimeMillis() - startTime);
                try {
                    if (callback != null) {
                        // The surface is set on the callback before onResult, which is how
                        // recordFlutterTree learns which surface to copy.
                        callback.setView(sfcView);
                        callback.onResult(map, true, null);
                    }
                } catch (Exception ex) {
                    // An exception from onResult is reported to the same callback with success
                    // false, after it has already received success true.
                    reportError(windowFinder, "Failed recording flutter tree error : " + ex.getMessage(), callback);
                }
            }

            @Override
            public void error(String aErrorCode, String aErrorMessage, Object aErrorDetails) {
                getLogger().log('e',"getFlutterViewTree error : %s - %s - %s", aErrorCode, aErrorMessage, aErrorDetails);
                reportError(windowFinder, String.format("getFlutterViewTree error : %s - %s - %s", aErrorCode, aErrorMessage, aErrorDetails), callback);
            }
        });
    }

    /**
     * Asks the painter for a bitmap and copies the SurfaceView into it asynchronously through
     * SurfaceBitmapAction; the callback receives a null view and the copy's success.
     */
    public final void copySurfaceBitmap(PainterPool.Painter aPainter, SurfaceView aSurfaceView,
                                   final WindowFinder windowFinder,
                                   final com.soltefen.mobile.common.ViewCallback<View> callback) {
        aPainter.requestBitmap(new SurfaceBitmapAction(aSurfaceView, callback, windowFinder));
    }

    public final void copyTextureBitmap(final PainterPool.Painter aPainter,
                                   final TextureView aTextureView,
                                   final com.soltefen.mobile.common.ViewCallback<View> aCallback) {
        // Unlike the SurfaceView path, the copy happens synchronously inside apply, on whatever
        // thread the painter calls it.
        aPainter.requestBitmap(new Action<Bitmap, Void>() {
            @Override
            public Void apply(Bitmap aBitmap) {
                // Success means getBitmap returned non-null; the pixels are written into the
                // painter's bitmap rather than a new one.
                boolean result = aTextureView.getBitmap(aBitmap) != null;
                getLogger().log('d',"getBitmapSuccess %s", result);
                if (aCallback != null) {
                    Exception error = result ? null : new Exception("Failed retrieving Bitmap from TextureViews Surface");
                    aCallback.onResult(null, result, error);
                }
                return null;
            }
        });
    }

    /**
     * @param aCallback - will be invoked on recording status.
     */
    public void recordFlutterTree(final PainterPool.Painter aPainter, final com.soltefen.mobile.common.ViewCallback<View> aCallback,
                                  final WindowFinder windowFinder, SnapshotState aSnapshotState, View aView) {
        // Created lazily here, before any capture starts, so the pixel-copy listener set up later
        // has a main-thread handler to run on.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // The 2-argument draw passes no state; the tree is then captured into a fresh one.
        if (aSnapshotState == null) {
            aSnapshotState = new SnapshotState();
        }
        // The given view becomes the root only when the state has none. With a null view and no
        // root, resolveRenderSurface later searches for the Flutter view and sets it.
        if (aSnapshotState.getRoot() == null) {
            aSnapshotState.setRoot(aView, false, SnapshotState.FRAMEWORK_FLUTTER);
        }
        // Two stages: the render tree is fetched first, and only on success does the pixel copy of
        // its surface start; aCallback hears the copy's result or the first failure.
        captureFlutterTree(aView, windowFinder, aSnapshotState, new RenderTreeCallback() {
            @Override
            public void onResult(Map<String, Object> aData, boolean aIsSuccess, Exception aError) {
                if (aIsSuccess) {
                    try {
                        View surfaceView = getView();
                        // The surface type picks the copy method: PixelCopy for a SurfaceView,
                        // getBitmap for a TextureView.
                        if (surfaceView instanceof SurfaceView) {
                            copySurfaceBitmap(aPainter, (SurfaceView) surfaceView, windowFinder, aCallback);
                        } else if (surfaceView instanceof TextureView) {
                            copyTextureBitmap(aPainter, (TextureView) surfaceView, aCallback);
                        } else {
                            reportError(windowFinder, "Failed recording flutter, unknown RenderSurface : ", aCallback);
                        }
                    } catch (Exception ex) {
                        reportError(windowFinder, "Failed recording flutter tree error : " + ex.getMessage(), aCallback);
                    }
                } else {
                    if (aCallback != null) {
                        // A capture failure is forwarded with its original exception rather than
                        // through reportError, because the capture already reported it to the
                        // WindowFinder.
                        aCallback.onResult(null, false, aError);
                    }
                }
            }
        });
    }

    /**
     * Shared failure path. It passes "Flutter" and the message to the WindowFinder when one is
     * given, then ends the callback with a null result, success false and an exception holding the
     * same message. Either target may be null.
     */
    public final void reportError(WindowFinder aWindowFinder, String aErrorMessage, com.soltefen.mobile.common.ViewCallback<?> aCallback) {
        if (aWindowFinder != null) {
            aWindowFinder.reportError("Flutter", aErrorMessage);
        }
        if (aCallback != null) {
            aCallback.onResult(null, false, new Exception(aErrorMessage));
        }
    }

    /**
     * Captures the render tree as captureFlutterTree does and then, without copying pixels, has
     * the engine build a native View tree from the map and hands it to aCallback.
     */
    public void captureViewTree(final com.soltefen.mobile.common.ViewCallback<View> aCallback, WindowFinder windowFinder, SnapshotState aSnapshotState, final View aRootView) {
        captureFlutterTree(aRootView, windowFinder, aSnapshotState, new RenderTreeCallback() {
            @Override
            public void onResult(Map<String, Object> aData, boolean aIsSuccess, Exception aError) {
                if (aIsSuccess) {
                    // buildViewTree looks the engine up again and returns null without one; that
                    // null is still passed on with success true.
                    View tree = buildViewTree(aData, aRootView);
                    if (aCallback != null) {
                        aCallback.onResult(tree, true, null);
                    }
                } else {
                    if (aCallback != null) {
                        aCallback.onResult(null, false, aError);
                    }
                }
            }
        });
    }

    /**
     * The root to collect the masks of aChild from. For a Flutter view it is the view tree built
     * from its render tree, the root in aRoots that sits in no window. Otherwise, or when there is
     * none, it is the root in aRoots that is aChild's root view or one of its ancestors; null when
     * none is.
     */
    public View locate(List<View> aRoots, View aChild) {
        // Null input gives null before the class check runs.
        if (aRoots == null || aChild == null) {
            return null;
        }
        boolean isFlutterView = ReflectionUtils.getInstance().instanceOf(ElementFactory.flutterViewClassName, aChild);
        View holder = null;
        // Roots are scanned in order. holder keeps only the first match, but for a Flutter child a
        // detached root still returns at once even if holder is already set.
        for (View root : aRoots) {
            if (root == null) {
                continue;
            }
            // A root with no parent and no window token is attached nowhere, such as a tree built
            // by buildViewTree; excluding the child's own root view keeps that view from being
            // picked. E.g. roots [decor, built] for a Flutter child under decor return built.
            if (isFlutterView && root.getParent() == null && root.getWindowToken() == null && root != aChild.getRootView()) {
                return root;
            }
            // Either the root is the top of the child's hierarchy or it lies on the child's parent
            // chain.
            if (holder == null && (root == aChild.getRootView() || isAncestor(root, aChild))) {
                holder = root;
            }
        }
        return holder;
    }

    /**
     * Walks the parent chain upward from the child's parent, so a view is never its own ancestor;
     * the walk ends at the first null parent.
     */
    private static boolean isAncestor(View aRoot, View aChild) {
        for (ViewParent parent = aChild.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == aRoot) {
                return true;
            }
        }
        return false;
    }

    /**
     * The only two surface kinds the copy step knows how to read.
     */
    public boolean isRenderSurface(View aView) {
        return aView instanceof SurfaceView || aView instanceof TextureView;
    }
}
