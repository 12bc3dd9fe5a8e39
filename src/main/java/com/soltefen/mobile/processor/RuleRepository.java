/*
 * Keeps the URL rules read from configuration and finds the first one whose matcher appears in a
 * given URL. loadRules replaces the whole list from the "rules" collection, turning each entry's
 * request and response matcher lists into RuleRequests through parseMatchers and keeping only
 * complete rules. Loads and lookups both lock the list itself, so a lookup sees either the old or
 * the new set of rules, never a partial one.
 */
package com.soltefen.mobile.processor;

import android.text.TextUtils;

import com.soltefen.mobile.common.ActivityNameProvider;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class RuleRepository {

    /**
     * Keys read from the config maps. The casts expect strings under urlMatcher, type and id,
     * lists of maps under req and res, and lists of strings under attributes and path.
     */
    public static final String RULES = "rules";
    // UrlRule elements
    public static final String TYPE = "type";
    public static final String URL_MATCHER = "urlMatcher";
    public static final String REQUEST = "req";
    public static final String RESPONSE = "res";
    // RuleRequest elements
    public static final String ATTRIBUTES = "attributes";
    public static final String ID = "id";
    public static final String PATH = "path";
    public static final Logger logger = LogFactory.getLogger(RuleRepository.class);

    /**
     * Synchronized list; compound actions such as iteration must hold its monitor, as findRuleFor
     * and loadRules do.
     */
    public final Collection<UrlRule> rules = Collections.synchronizedList(new ArrayList<>());

    public UrlRule findRuleFor(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        // The list's own lock keeps a reload from changing it during the walk.
        synchronized (rules) {
            for (UrlRule rule : rules) {
                if (url.contains(rule.getUrlMatcher())) {
                    return rule;
                }
            }
        }

        return null;
    }

    @ActivityNameProvider
    public Collection<UrlRule> getRules() {
        return rules;
    }

    /**
     * Returns null for a null or empty input, but a non-null list, possibly empty, when entries
     * were given; an entry without attributes is logged and skipped. E.g. a single entry lacking
     * attributes yields an empty list, which loadRules still counts as present.
     */
    public final Collection<UrlRule.RuleRequest> parseMatchers(Collection<Map<String, Object>> matchers) {
        if (matchers == null || matchers.isEmpty()) {
            return null;
        }
        ArrayList<UrlRule.RuleRequest> requests = new ArrayList<>(matchers.size());
        for (Map<String, Object> request : matchers) {
            String id = (String) request.get(ID);
            Collection<String> attributes = (Collection<String>) request.get(ATTRIBUTES);
            Collection<String> paths = (Collection<String>) request.get(PATH);
            if (attributes == null || attributes.isEmpty()) {
                logger.log('e', "wrong configuration attributes=%s,paths=%s", attributes, paths);
            } else {
                requests.add(new UrlRule.RuleRequest(id, attributes, paths));
            }
        }

        return requests;
    }

    public void loadRules(ConfigNode aConfigNode) {
        Collection<UrlRule.RuleRequest> requests;
        Collection<UrlRule.RuleRequest> responses;
        String urlMatch;
        String type;
        // Clearing first makes each load a full replacement. Entries that fail validation are
        // dropped, not kept from an earlier load. A lookup waits for the whole load.
        synchronized (rules) {
            rules.clear();
            // A missing "rules" key gives an empty set, so the load ends with no rules at all.
            Collection<Map<String, Object>> rulesConfig = aConfigNode.getCollection(RULES, Collections.<Map<String, Object>>emptySet());
            for (Map<String, Object> ruleConfig : rulesConfig) {
                requests = parseMatchers((Collection<Map<String, Object>>) ruleConfig.get(REQUEST));
                responses = parseMatchers((Collection<Map<String, Object>>) ruleConfig.get(RESPONSE));
                urlMatch = (String) ruleConfig.get(URL_MATCHER);
                type = (String) ruleConfig.get(TYPE);
                // A rule is kept only with a non-empty matcher and type and at least one of the
                // two matcher lists non-null.
                if ((requests != null || responses != null) && !TextUtils.isEmpty(urlMatch) && !TextUtils.isEmpty(type)) {
                    rules.add(new UrlRule(urlMatch, type, requests, responses));
                } else {
                    logger.log('e',"wrong configuration requests=%s, responses=%s", requests, responses);
                }
            }
        }
    }

    public boolean isEmpty() {
        return rules.isEmpty();
    }

}
