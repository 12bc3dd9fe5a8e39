/*
 * Rebuilds a tree of placeholder Android views from a nested map that describes nodes by short
 * keys, giving each view scaled pixel bounds, text, tags, enabled state and children. buildFromMap
 * routes non-empty maps into the recursive buildViewTree. That method picks the view type from
 * boolean flags, fills it through the applyParams helpers and appends its children in order. The
 * shared singleton holds the display area captured at construction, used to reject oversized
 * button candidates, and a no-op view returned for null or empty input.
 */
package com.raltevo.android.vhbuildertools;

import android.app.Application;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltefen.mobile.ContextHelper;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.model.factory.DeviceFactory;
import com.raltevo.android.vhbuildertools.views.NoopView;
import com.raltevo.android.vhbuildertools.views.PluginButtonView;
import com.raltevo.android.vhbuildertools.views.PluginEditText;
import com.raltevo.android.vhbuildertools.views.PluginImageView;
import com.raltevo.android.vhbuildertools.views.PluginScrollView;
import com.raltevo.android.vhbuildertools.views.PluginTextView;
import com.raltevo.android.vhbuildertools.views.PluginViewGroup;

import java.util.List;
import java.util.Map;

public class VHBuilder {
    /**
     * Created lazily on the first getInstance call, which reads the application from ContextHelper
     * at that moment.
     */
    private static VHBuilder instance;

    private static final Logger logger = LogFactory.getLogger(VHBuilder.class);
    private final DisplayMetrics displayMetrics;
    /**
     * Screen area in pixels, or 0 when display metrics were unavailable; in that case
     * isReasonableSize rejects every node.
     */
    private final float screenSize;

    /**
     * The same instance is handed out for every null or empty map.
     */
    private NoopView noopView;

    /**
     * Tag values written when a node carries the isMasking key.
     */
    public static final String MASK = "MASK";
    public static final String UNMASK = "UNMASK";
    public static final String NODE_WIDTH = "w";
    public static final String NODE_HEIGHT = "h";
    public static final String NODE_X_COORDINATE = "x";
    public static final String NODE_Y_COORDINATE = "y";
    public static final String NODE_OFFSET = "offset";
    public static final String NODE_TEXT = "text";
    public static final String NODE_HINT = "hint";
    public static final String NODE_TAG = "tag";
    public static final String NODE_ACC_LABEL = "accLabel";
    public static final String NODE_ENABLED = "enabled";
    public static final String NODE_ID = "id";
    /**
     * Key under which a node holds the list of its child node maps.
     */
    public static final String NODE_CHILDREN = "z";
    public static final String NODE_BUTTON = "button";
    public static final String NODE_IMAGE = "image";
    public static final String NODE_IS_MASKING = "isMasking";
    public static final String NODE_IS_TEXT = "isText";
    public static final String NODE_IS_ET = "isET";
    public static final String NODE_IS_SV = "isSV";
    public static final String NODE_SCROLL_VIEW_VERTICAL = "isVerticalSV";
    public static final String NODE_IS_GD = "isGD";
    public static final String NODE_TYPE = "a";

    /**
     * Attached to enabled views so they carry a click listener that performs no action.
     */
    private final View.OnClickListener noopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };


    /**
     * Default constructor, private on purpose. To access use the static getInstance()
     */
    private VHBuilder() {
        Application application = ContextHelper.getApplicationObject();
        this.noopView = new NoopView(application);
        displayMetrics = DeviceFactory.getDisplayMetrics(application);
        // The pixel area is the int product of the two dimensions, stored as a float.
        screenSize = displayMetrics != null ? displayMetrics.heightPixels * displayMetrics.widthPixels : 0;
    }

    public static synchronized VHBuilder getInstance() {
        if (instance == null) {
            instance = new VHBuilder();
        }
        return instance;
    }

    public View buildFromMap(Map<String, Object> map) {
        // -1 is the sentinel for no scaling; getNodeRect turns it into 1.0.
        return buildFromMap(map, -1f, -1f);
    }

    public View buildFromMap(Map<String, Object> map, float scaleX, float scaleY) {
        if (map != null && !map.isEmpty()) {
            return buildViewTree(map, scaleX, scaleY);
        }
        logger.log('e', "map %s null or empty, returning NOOP View!", map);
        return getNoopView();
    }

    public View getNoopView() {
        return noopView;
    }

    private View applyParamsToView(View view, Rect layoutRect, Map<String, Object> map) {
        // Bounds are set directly on the view from the already scaled rect, without a layout pass.
        view.setLeft(layoutRect.left);
        view.setTop(layoutRect.top);
        view.setRight(layoutRect.right);
        view.setBottom(layoutRect.bottom);
        String tag = getNodeStringValue(NODE_TAG, map);
        if (tag != null) {
            view.setTag(tag);
        }
        // an explicit masking flag overrides the tag
        if (map.containsKey(NODE_IS_MASKING)) {
            // Any present isMasking key applies here, but only Boolean.TRUE selects MASK, so a
            // null or non-boolean value under the key gives UNMASK.
            view.setTag(getNodeBooleanValue(NODE_IS_MASKING, map) ? MASK : UNMASK);
        }
        String accLabel = getNodeStringValue(NODE_ACC_LABEL, map);
        if (accLabel != null) {
            view.setContentDescription(accLabel);
        }
        // Views stay disabled unless the map carries an enabled value, which is cast to Boolean.
        boolean enabled = false;
        if (map.get(NODE_ENABLED) != null) {
            enabled = (Boolean) map.get(NODE_ENABLED);
        }
        view.setEnabled(enabled);
        // Only enabled views become clickable with the no-op listener; disabled ones keep their
        // default clickability.
        if (enabled) {
            view.setClickable(true);
            view.setOnClickListener(noopClickListener);
        }
        return view;
    }

    private View applyParamsToTextualView(TextView view, Rect layoutRect, Map<String, Object> map) {
        // Any non-null value is turned into text through toString, so a number appears as its
        // string form.
        String text = getNodeStringValue(NODE_TEXT, map);
        if (text != null) {
            view.setText(text);
        }
        String hint = getNodeStringValue(NODE_HINT, map);
        if (hint != null) {
            view.setHint(hint);
        }
        return applyParamsToView(view, layoutRect, map);
    }

    private ViewGroup getPluginViewGroup(Rect layoutRect, Map<String, Object> map) {
        PluginViewGroup result = new PluginViewGroup(ContextHelper.getApplicationObject());
        applyParamsToView(result, layoutRect, map);
        String id = getNodeStringValue(NODE_ID, map);
        if (id != null) {
            // This runs after applyParamsToView, so the id replaces any accLabel content
            // description.
            result.setIdentifier(id);
            result.setContentDescription(id);
        }
        return result;
    }

    private ViewGroup getPluginButton(Rect layoutRect, Map<String, Object> map) {
        PluginButtonView result = new PluginButtonView(ContextHelper.getApplicationObject());
        applyParamsToView(result, layoutRect, map);
        return result;
    }

    private ViewGroup getPluginScrollView(Rect rect, Map<String, Object> map) {
        PluginScrollView result = new PluginScrollView(ContextHelper.getApplicationObject());
        applyParamsToView(result, rect, map);
        // Only a Double offset is read, so an Integer offset yields 0. The value is then rounded
        // to whole pixels, e.g. 12.5 becomes 13.
        double offset = getNodeDoubleValue(NODE_OFFSET, map);
        boolean isVerticalOffset = getNodeBooleanValue(NODE_SCROLL_VIEW_VERTICAL, map);
        result.setOffset((int) Math.round(offset));
        result.setVerticalOffset(isVerticalOffset);

        return result;
    }

    private boolean getNodeBooleanValue(String nodeName, Map<String, Object> map) {
        // Only a Boolean true counts; a missing key, null or a string such as "true" all give
        // false.
        return Boolean.TRUE.equals(map.get(nodeName));
    }

    private String getNodeStringValue(String nodeName, Map<String, Object> map) {
        if (map.get(nodeName) != null) {
            return map.get(nodeName).toString();
        } else {
            return null;
        }
    }

    /**
     * Integer, Float and Double values are accepted; any other type, such as Long or String, or a
     * missing key, gives 0.
     */
    private float getCoordinateFromMap(String nodeName, Map<String, Object> map) {
        Object value = map.get(nodeName);
        float result = 0;
        if (value instanceof Integer) {
            result = (Integer)value;
        } else if (value instanceof Float) {
            result = (Float)value;
        } else if (value instanceof Double) {
            result = ((Double)value).floatValue();
        }
        return result;
    }

    private Rect getNodeRect(Map<String, Object> map, float scaleX, float scaleY) {
        float x = getCoordinateFromMap(NODE_X_COORDINATE, map);
        float y = getCoordinateFromMap(NODE_Y_COORDINATE, map);
        float width = getCoordinateFromMap(NODE_WIDTH, map);
        float height = getCoordinateFromMap(NODE_HEIGHT, map);

        // Only exactly -1 is replaced; 0 or any other value scales the node as given.
        if (scaleX == -1) scaleX = 1.0f;
        if (scaleY == -1) scaleY = 1.0f;

        return normalizedRect(x, y, width, height, scaleX, scaleY);
    }

    private double getNodeDoubleValue(String nodeName, Map<String, Object> map) {

        double result = 0;
        if (map.get(nodeName) instanceof Double) {
            result = (Double)map.get(nodeName);
        }
        return result;
    }


    /**
     * Flags are checked in a fixed order, so a node marked both isET and isText becomes an edit
     * text. The leaf views built in the first three branches ignore any children.
     */
    private View buildViewTree(Map<String, Object> node, float scaleX, float scaleY) {

        Rect nodeRect = getNodeRect(node, scaleX, scaleY);
        if (getNodeBooleanValue(NODE_IS_ET, node)) {
            // EditText
            return applyParamsToTextualView(new PluginEditText(ContextHelper.getApplicationObject()), nodeRect, node);
        } else if (getNodeBooleanValue(NODE_IS_TEXT, node)) {
            // TextView
            return applyParamsToTextualView(new PluginTextView(ContextHelper.getApplicationObject()), nodeRect, node);
        } else if (getNodeBooleanValue(NODE_IMAGE, node)) {
            // ImageView
            return applyParamsToView(new PluginImageView(ContextHelper.getApplicationObject()), nodeRect, node);
        } else {
            // all the other Views
            ViewGroup parent;
            // A gesture node becomes a button only when it covers at most 80% of the screen;
            // otherwise it falls through to the scroll-view check or to a plain group.
            if (getNodeBooleanValue(NODE_IS_GD, node) && isReasonableSize(nodeRect)) {
                parent = getPluginButton(nodeRect, node);
            } else if (getNodeBooleanValue(NODE_IS_SV, node)) {
                parent = getPluginScrollView(nodeRect, node);
            } else {
                parent = getPluginViewGroup(nodeRect, node);
            }
            final Object nodeChildren = node.get(NODE_CHILDREN);
            if (nodeChildren != null) {
                // Children are expected as a list of node maps; null and empty entries are
                // skipped, and each remaining entry is built recursively with the same scale.
                final List<Map<String, Object>> subNodes = (List<Map<String, Object>>)nodeChildren;
                if (subNodes != null) {
                    for (int i = 0; i < subNodes.size(); i++) {
                        Map<String, Object> subNode = subNodes.get(i);
                        if (subNode != null && !subNode.isEmpty()) {
                            final View view = buildViewTree(subNode, scaleX, scaleY);
                            // Children are appended in list order, so by default later entries
                            // draw above earlier ones.
                            parent.addView(view);
                        }
                    }
                }
            }
            return parent;
        }
    }

    private boolean isReasonableSize(Rect nodeRect) {
        if (screenSize > 0) {
            int widthPx = nodeRect.width();
            int heightPx = nodeRect.height();
            // Worked example: on a 1080x2400 screen (2,592,000 px), a 1000x2200 node gives
            // 2,200,000 / 2,592,000 ≈ 0.85, which is above 0.8, so the node is rejected.
            float weightedPx = (widthPx * heightPx) / screenSize;
            if (weightedPx > 0.8) {
                // larger than 80% of the screen. this fails the sanity check
                return false;
            }
            return true;
        }
        // cannot validate screen size, always returning false
        return false;
    }

    /**
     * Scales the node bounds by scalFactorX, scalFactorY and rounds them to pixels.
     * @param offsetX node offset X (left)
     * @param offsetY node offset Y (top)
     * @param maxWidth node width
     * @param maxHeight node height
     * @param scalFactorX the factor for x
     * @param scalFactorY the factor for y
     * @return Rect, the normalized rect with the Int values after upscaling (left,top,right,bottom).
     */
    private static Rect normalizedRect(double offsetX,
                                       double offsetY,
                                       double maxWidth,
                                       double maxHeight,
                                       float scalFactorX,
                                       float scalFactorY) {
        // Left and top are shifted down half a pixel before rounding, and right and bottom up half
        // a pixel, which widens the rect outward. With x 10.3, width 20 and scale 2, left is
        // round(20.1) = 20 and right is round(61.1) = 61, where plain rounding would give 21 and
        // 61.
        int left = getRoundedCoordinateLeftOrTop(offsetX, scalFactorX);
        int top = getRoundedCoordinateLeftOrTop(offsetY, scalFactorY);
        int right = getRoundedCoordinateWidthHeight(offsetX + maxWidth, scalFactorX);
        int bottom = getRoundedCoordinateWidthHeight(offsetY + maxHeight, scalFactorY);
        return new Rect(left, top, right, bottom);
    }

    public static int getRoundedCoordinateLeftOrTop(double coordinate, float scalFactor) {
        // The product is narrowed to float before Math.round, which then returns an int. Exact
        // halves round up, so a scaled value of 20.0 stays 20, because round(19.5) is 20.
        return (int) Math.round((float) (coordinate * scalFactor - 0.5));
    }

    public static int getRoundedCoordinateWidthHeight(double coordinate, float scalFactor) {
        // Callers pass the far edge, offset plus size, so right and bottom come from the end
        // position rather than from the size alone.
        return (int) Math.round((float) (coordinate * scalFactor + 0.5));
    }
}
