package com.soltefen.mobile.tracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Keeps the screen the app shows now: the screen (activity or startScreen) name, its fragments
 * and its layout. Processors compare an event's screen with it and refresh the event's rules
 * when they differ.
 */
public class ScreenStateTracker {

    private volatile ScreenRequest lastScreenRequest = new ScreenRequest(null, null, null);

    /**
     * The current screen; never null.
     */
    public ScreenRequest getLastScreenRequest() {
        return lastScreenRequest;
    }

    /**
     * Records the screen now shown; null is ignored.
     */
    public void setLastScreenRequest(ScreenRequest request) {
        if (request != null) {
            lastScreenRequest = request;
        }
    }

    /**
     * One screen as the masking rules look it up.
     */
    public static class ScreenRequest {
        private final String screenName;
        private final List<String> fragments;
        private final String layoutName;

        public ScreenRequest(String screenName, List<String> fragments, String layoutName) {
            this.screenName = screenName;
            this.fragments = fragments == null ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<>(fragments));
            this.layoutName = layoutName;
        }

        public String getScreenName() {
            return screenName;
        }

        public List<String> getFragments() {
            return fragments;
        }

        public String getLayoutName() {
            return layoutName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ScreenRequest)) {
                return false;
            }
            ScreenRequest other = (ScreenRequest) o;
            return Objects.equals(screenName, other.screenName) && fragments.equals(other.fragments)
                    && Objects.equals(layoutName, other.layoutName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(screenName, fragments, layoutName);
        }

        @Override
        public String toString() {
            return "ScreenRequest{" + screenName + ", fragments=" + fragments + ", layout=" + layoutName + "}";
        }
    }
}
