package com.soltefen.mobile.screenrules;

import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;

import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.common.NameUtils;
import com.soltefen.mobile.view.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * One masking rule: what a view must look like (its matchers) and the flags it then gets. The same
 * class also describes a concrete view (a probe, see MaskingManager.createViewInfo), which rules
 * are matched against.
 * <p>
 * A rule matches a probe when every matcher it sets agrees: id (when not -1), accessibility label,
 * selector (the screen scope), class name (the view's class or any superclass, simple or full
 * name), tag, text, hint, input type and tooltip compared as text, the path (see
 * {@link #pathMatches(View)}) and the "rules" conditions. A rule holding a view hash was registered
 * at runtime for one view instance and matches that instance only. Path and "rules" need the view
 * itself, so they never match a probe given without one.
 */
public class ViewRule {

    public final int id;
    public final String xmlId;
    public final String accLabel;
    public final String selector;
    public final List<String> path;
    public final Set<String> rules;
    public final String className;
    public final String tag;
    public final String text;
    public final String hint;
    public final String inputType;
    public final String toolTip;
    public final Integer viewHash;
    public final VisibilityFlags flags;
    public final boolean fromConfig;

    public ViewRule(int id, String xmlId, CharSequence accLabel, String selector, List<String> path, Set<String> rules, String className,
                    String tag, String text, String hint, String inputType, String toolTip, Integer viewHash, VisibilityFlags flags,
                    boolean fromConfig) {
        this.id = id;
        this.xmlId = xmlId;
        // Stored as text: a Spannable label never equals the String of a config rule.
        this.accLabel = accLabel == null ? null : accLabel.toString();
        this.selector = selector;
        this.path = path == null ? Collections.<String>emptyList() : path;
        this.rules = rules == null ? Collections.<String>emptySet() : rules;
        this.className = className;
        this.tag = tag;
        this.text = text;
        this.hint = hint;
        this.inputType = inputType;
        this.toolTip = toolTip;
        this.viewHash = viewHash;
        this.flags = flags;
        this.fromConfig = fromConfig;
    }

    public VisibilityFlags getFlags() {
        return flags;
    }

    public boolean isFromConfig() {
        return fromConfig;
    }

    /**
     * @param probe       the described view
     * @param viewClass   the view's class, for class-name matching; may be null
     * @param view        the view itself, for path and "rules" matching; may be null
     * @param screenScope the selector of the screen the probe is on, used when the probe has none
     */
    public boolean matches(ViewRule probe, Class<?> viewClass, View view, String screenScope) {
        if (viewHash != null) {
            return viewHash.equals(probe.viewHash);
        }
        if (id != View.NO_ID && id != probe.id) {
            return false;
        }
        if (accLabel != null && !accLabel.equals(probe.accLabel)) {
            return false;
        }
        if (!TextUtils.isEmpty(selector)) {
            String probeSelector = TextUtils.isEmpty(probe.selector) ? screenScope : probe.selector;
            if (!Objects.equals(NameUtils.normalize(selector), NameUtils.normalize(probeSelector))) {
                return false;
            }
        }
        if (className != null && !classMatches(viewClass, probe.className)) {
            return false;
        }
        if (!same(tag, probe.tag) || !same(text, probe.text) || !same(hint, probe.hint) || !same(inputType, probe.inputType)
                || !same(toolTip, probe.toolTip)) {
            return false;
        }
        if (!path.isEmpty() && (view == null || !pathMatches(view))) {
            return false;
        }
        return rules.isEmpty() || (view != null && conditionsHold(view));
    }

    private static boolean same(String expected, String actual) {
        return expected == null || expected.equals(actual);
    }

    private boolean classMatches(Class<?> viewClass, String probeClassName) {
        if (viewClass == null) {
            return className.equals(probeClassName);
        }
        for (Class<?> c = viewClass; c != null; c = c.getSuperclass()) {
            if (className.equals(c.getSimpleName()) || className.equals(c.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The path lists names from outer to inner; its last entry names the view itself and each
     * earlier entry an ancestor above the one matched after it (ancestors in between are
     * allowed). A name is a class's simple name or an id's entry name. Example: ["LoginForm",
     * "EditText"] matches an EditText anywhere inside a LoginForm.
     */
    public boolean pathMatches(View view) {
        List<View> chain = new ArrayList<>();
        for (View v = view; v != null; ) {
            chain.add(v);
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
        }
        int p = path.size() - 1;
        if (!isNamed(chain.get(0), path.get(p))) {
            return false;
        }
        p--;
        for (int i = 1; i < chain.size() && p >= 0; i++) {
            if (isNamed(chain.get(i), path.get(p))) {
                p--;
            }
        }
        return p < 0;
    }

    private static boolean isNamed(View view, String name) {
        if (name == null) {
            return false;
        }
        if (name.equals(view.getClass().getSimpleName())) {
            return true;
        }
        return name.equals(ViewUtils.getViewIDName(view));
    }

    /**
     * The "rules" conditions, all of which must hold. The only one known is
     * hasBackgroundBitmapDrawable: the view's background is a bitmap.
     */
    private boolean conditionsHold(View view) {
        for (String condition : rules) {
            if (MaskingManager.BACKGROUND_DRAWABLE_KEY.equals(condition)) {
                if (!(view.getBackground() instanceof BitmapDrawable)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ViewRule)) {
            return false;
        }
        ViewRule r = (ViewRule) o;
        return id == r.id && fromConfig == r.fromConfig && Objects.equals(xmlId, r.xmlId) && Objects.equals(accLabel, r.accLabel)
                && Objects.equals(selector, r.selector) && path.equals(r.path) && rules.equals(r.rules)
                && Objects.equals(className, r.className) && Objects.equals(tag, r.tag) && Objects.equals(text, r.text)
                && Objects.equals(hint, r.hint) && Objects.equals(inputType, r.inputType) && Objects.equals(toolTip, r.toolTip)
                && Objects.equals(viewHash, r.viewHash) && Objects.equals(flags, r.flags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, xmlId, accLabel, selector, path, rules, className, tag, text, hint, inputType, toolTip, viewHash, flags, fromConfig);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "ViewRule[id=%d(%s), accLabel=%s, selector=%s, path=%s, rules=%s, class=%s, tag=%s, text=%s, hint=%s, inputType=%s, toolTip=%s, viewHash=%s, config=%b, %s]",
                id, xmlId, accLabel, selector, path, rules, className, tag, text, hint, inputType, toolTip, viewHash, fromConfig, flags);
    }
}
