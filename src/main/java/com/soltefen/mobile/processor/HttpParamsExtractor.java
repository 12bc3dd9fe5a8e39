/*
 * Extracts the values of configured attributes from HTTP exchanges according to URL rules, picking
 * a processor by HTTP method. GET reads the query string. POST reads both the request and the
 * response body: JSON through a streaming parser that reports keys and values to PayloadMatcher,
 * and form-urlencoded bodies through a byte search for each attribute. Every processor returns a
 * collection of maps, each holding the attribute values found for one rule (or, for JSON, one
 * matching object), cut to maxValueSize characters, plus the rule id under rule_id. applyConfig
 * sets the value-size and JSON-depth limits that every processor reads.
 */
package com.soltefen.mobile.processor;

import android.text.TextUtils;
import android.util.Pair;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.network.HttpExchange;
import com.soltefen.mobile.network.HttpPayload;
import com.soltefen.mobile.parser.DefaultJsonParser;
import com.soltefen.mobile.parser.JsonParser;
import com.soltefen.mobile.parser.JsonParserHandler;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.utils.ByteArrayUtils;
import com.soltefen.mobile.utils.ParamParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpParamsExtractor {

    public static final Logger LOG = LogFactory.getLogger(HttpParamsExtractor.class);
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String FORM_URLENCODED = "x-www-form-urlencoded";
    public static final String JSON_TYPE = "json";
    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    public static final String RULE_ID_KEY = "rule_id";
    public static final String MAX_JSON_PATH_LENGTH_KEY = "maxJsonPathLength";
    public static final String MAX_VALUE_SIZE_KEY = "maxValueSize";
    public static final int DEFAULT_MAX_VALUE_SIZE = 256;
    public static final int DEFAULT_MAX_JSON_PATH_LENGTH = 20;
    public static byte[] EQUALS_BYTE = new byte[]{'='};

    /**
     * Keyed by upper-case method name; only GET and POST are registered.
     */
    private final Map<String, RequestProcessor> processors = new HashMap<>();
    private int maxValueSize = DEFAULT_MAX_VALUE_SIZE;
    private int maxJsonPathLength = DEFAULT_MAX_JSON_PATH_LENGTH;

    public HttpParamsExtractor() {
        processors.put(GET, new QueryProcessor());
        processors.put(POST, new PostBodyProcessor());
    }

    public RequestProcessor getProcessor(String method) {
        // The name is upper-cased, so "post" finds the POST processor. Any other method returns
        // null, and a null method throws NullPointerException.
        return processors.get(method.toUpperCase());
    }

    private Collection<Map<String, Object>> extractQueryParams(String queryString, Collection<UrlRule.RuleRequest> rules) {
        Collection<Map<String, Object>> dataFromQuery = new ArrayList<>();
        // With no rules there is nothing to look for, so the query string is not parsed.
        if (rules == null || rules.isEmpty()) {
            return dataFromQuery;
        }
        try {
            // Parse the query string into an attribute-value map
            Map<String, String> queryPairs = ParamParser.parseQueryString(queryString);
            if (queryPairs.isEmpty()) {
                return dataFromQuery;
            }
            for (UrlRule.RuleRequest rule : rules) {
                // Where we are going to collect the data
                Map<String, Object> attributes = new HashMap<>();
                // Iterate through all the attributes of the rule
                for (String targetAttribute : rule.getAttributes()) {
                    // If the target attribute of the rule exists
                    if (queryPairs.containsKey(targetAttribute)) {
                        // Only attributes present with a non-empty value are recorded. A
                        // 300-character value with maxValueSize 256 keeps its first 256
                        // characters.
                        String queryValue = queryPairs.get(targetAttribute);
                        // Check it is not empty
                        if (!TextUtils.isEmpty(queryValue)) {
                            // Truncate values longer than the configured maximum size
                            if (queryValue.length() > maxValueSize) {
                                queryValue = queryValue.substring(0, maxValueSize);
                            }
                            attributes.put(targetAttribute, queryValue);
                        }
                    }
                }
                // Check if we managed to find a target attribute, and add it to the dataFromQuery map
                if (!attributes.isEmpty()) {
                    // Add the rule id only if we found the target attribute, no need to loop all the rules and collect data we are not going to use
                    attributes.put(RULE_ID_KEY, rule.getId());
                    // A map is added only for rules that found at least one attribute, so a rule
                    // matching nothing leaves no entry.
                    dataFromQuery.add(attributes);
                }
            }
        } catch (Exception e) {
            // Any error is logged, and the maps collected before it are still returned.
            LOG.log('e', "Unexpected error when parse queryString", e);
        }
        return dataFromQuery;
    }

    private Collection<Map<String, Object>> extractBodyParams(byte[] payload, Collection<UrlRule.RuleRequest> rules) {
        Collection<Map<String, Object>> dataFromPayload = new ArrayList<>();
        // Empty or missing payloads and rule sets return an empty collection without scanning.
        if (rules == null || rules.isEmpty() || payload == null || payload.length == 0) {
            return dataFromPayload;
        }
        try {
            for (UrlRule.RuleRequest rule : rules) {
                // Where we are going to collect the data
                Map<String, Object> attributes = new HashMap<>();
                // Iterate through all the attributes of the rule
                for (byte[] targetAttribute : rule.getAttributeBytes()) {
                    // If the target attribute of the rule exists
                    byte[] value = ParamParser.extractValue(payload, targetAttribute, maxValueSize);
                    // An empty result from extractValue counts as the attribute not being found.
                    if (value.length > 0) {
                        // Decoded with the platform default charset, then cut by character count
                        // to maxValueSize.
                        String str = new String(value);
                        if (str.length() > maxValueSize) {
                            // Truncate values longer than the configured maximum size
                            str = str.substring(0, maxValueSize);
                        }
                        // The map key is the attribute name decoded from the rule's byte form.
                        attributes.put(new String(targetAttribute), str);
                    }
                }
                // Check if we managed to find a target attribute, and add it to the dataFromPayload map
                if (!attributes.isEmpty()) {
                    // Add the rule id only if we found the target attribute, no need to loop all the rules and collect data we are not going to use
                    attributes.put(RULE_ID_KEY, rule.getId());
                    dataFromPayload.add(attributes);
                }
            }
        } catch (Exception e) {
            // As with the query path, an error keeps whatever maps were built before it.
            LOG.log('e', "Unexpected error when parse queryString", e);
        }
        return dataFromPayload;
    }

    /**
     * The values are read as Integer, so a config value of another type throws
     * ClassCastException here. The PayloadMatcher arrays take a new path length at the next parse.
     */
    public void applyConfig(ConfigNode configuration) {
        maxValueSize = configuration.getValue(MAX_VALUE_SIZE_KEY, DEFAULT_MAX_VALUE_SIZE);
        maxJsonPathLength = configuration.getValue(MAX_JSON_PATH_LENGTH_KEY, DEFAULT_MAX_JSON_PATH_LENGTH);
    }

    /**
     * True if any non-null entry contains the substring, and false for a null or empty list. For
     * example, a Content-Type of "application/json; charset=utf-8" matches "json".
     */
    static boolean listContainsSubstring(List<String> originList, String substring) {
        if (originList != null && !originList.isEmpty()) {

            for (String currentPartString : originList) {
                if (currentPartString != null) {
                    if (currentPartString.contains(substring)) {

                        return true;
                    }
                }
            }
        }

        return false;
    }

    public interface RequestProcessor {

        /**
         * Extracts the relevant parameters according to the {@link UrlRule}, transform it into a list of {@link Map} containing all the values.
         */
        Collection<Map<String, Object>> extractParams(HttpExchange request, UrlRule rule);
    }

    private class QueryProcessor implements RequestProcessor {
        @Override
        public Collection<Map<String, Object>> extractParams(HttpExchange request, UrlRule rule) {
            // For GET only the rule's request entries apply; response rules are not read.
            return extractQueryParams(request.getQueryString(), rule.getRequests());
        }
    }

    private class PostBodyProcessor implements RequestProcessor {

        /**
         * One parser and one matcher per processor, reused on every call; parsePayload resets the
         * matcher before each parse.
         */
        private final JsonParser parser = new DefaultJsonParser();
        private final PayloadMatcher matcher = new PayloadMatcher();

        @Override
        public Collection<Map<String, Object>> extractParams(HttpExchange request, UrlRule rule) {
            Collection<Map<String, Object>> data = new ArrayList<>();
            // Extract request params
            Collection<UrlRule.RuleRequest> requestRules = rule.getRequests();
            HttpPayload requestBody = request.getRequest();
            // Request extraction needs at least one request rule and a non-null body.
            if (requestRules != null && !requestRules.isEmpty() && requestBody != null && requestBody.getBody() != null) {
                Collection<Map<String, Object>> params = null;
                List<String> requestContentType = requestBody.getHeaders().get(CONTENT_TYPE_HEADER);
                // JSON is checked first. A content type containing neither json nor
                // x-www-form-urlencoded yields no values.
                if (listContainsSubstring(requestContentType, JSON_TYPE)) {
                    params = parsePayload(requestRules, requestBody.getBody());
                } else if (listContainsSubstring(requestContentType, FORM_URLENCODED)) {
                    params = extractBodyParams(requestBody.getBody(), requestRules);
                }
                if (params != null && !params.isEmpty()) {
                    data.addAll(params);
                }
            }

            // Extract response params
            Collection<UrlRule.RuleRequest> responseRules = rule.getResponses();
            HttpPayload responseBody = request.getResponse();
            // Response rules are checked only for null. An empty collection still parses the body
            // but can match nothing.
            if (responseRules != null && responseBody != null && responseBody.getBody() != null) {
                Collection<Map<String, Object>> params = null;
                List<String> responseContentType = responseBody.getHeaders().get(CONTENT_TYPE_HEADER);
                if (listContainsSubstring(responseContentType, JSON_TYPE)) {
                    params = parsePayload(responseRules, responseBody.getBody());
                } else if (listContainsSubstring(responseContentType, FORM_URLENCODED)) {
                    params = extractBodyParams(responseBody.getBody(), responseRules);
                }
                if (params != null && !params.isEmpty()) {
                    data.addAll(params);
                }
            }

            // Request maps come first, followed by response maps.
            return data;
        }

        private Collection<Map<String, Object>> parsePayload(Collection<UrlRule.RuleRequest> rules, byte[] payload) {
            try {
                // The reset must come before parsing, or matches, hashes and depth from the
                // previous payload would carry into this one.
                matcher.resetRules(rules);
                parser.parse(payload, 0, matcher);
                // values() is a live view of matchedRecords. extractParams copies its maps into
                // its own list with addAll before any later reset clears them.
                return matcher.collectMatches();
            } catch (Exception e) {
                LOG.log('e', "Unexpected error when parse payload", e);
            }
            // null means the parse failed, and callers treat it the same as finding nothing.
            return null;
        }

        /**
         * Collects the rule matches while the parser traverses the payload.
         */
        private class PayloadMatcher implements JsonParserHandler {

            /**
             * Hold the offset and length of the key open at each nesting level of the JSON path. A
             * path deeper than the array length throws, which parsePayload catches and turns into
             * null.
             */
            private int[] offsets = new int[maxJsonPathLength];
            private int[] lengths = new int[maxJsonPathLength];
            /**
             * Hash codes of rules that have matched an attribute inside the current object.
             */
            private final Set<Integer> matchedHashes = new HashSet<>();
            /**
             * Records keyed by rule hash code. Earlier records for the same rule move to hash code
             * plus key offset.
             */
            private final Map<Integer, Map<String, Object>> matchedRecords = new HashMap<>();
            private Collection<UrlRule.RuleRequest> rules;
            /**
             * Number of key levels currently open; each onKey adds one and each onValueEnd removes
             * one.
             */
            private int depth = 0;

            public Collection<Map<String, Object>> collectMatches() {
                return matchedRecords.values();
            }

            @Override
            public void onKey(byte[] data, int offset, int length) {
                offsets[depth] = offset;
                // Stores this key at the current level, then moves one level deeper.
                lengths[depth++] = length;
            }

            @Override
            public void onValueEnd(JsonParser.ValueType valueType, byte[] data, int keyOffset, int keyLength, int valueOffset, int valueLength) {
                // After the decrement, depth counts the levels still open above this value. Only
                // rules whose path has exactly that many segments are tested.
                depth--;
                if (valueType.isValue()) {
                    for (UrlRule.RuleRequest rule : rules) {
                        if (rule.getPathBytes().size() == depth) {
                            // Once a rule's attribute has matched inside the current object, its
                            // other values skip the path comparison. matchedHashes is cleared
                            // whenever an object or array starts or ends.
                            boolean isEntityMatch = matchedHashes.contains(rule.hashCode());
                            // pathMatches compares the rule's path segments with the recorded key
                            // regions at each level.
                            if (isEntityMatch || ByteArrayUtils.pathMatches(rule.getPathBytes(), data, offsets, lengths, depth)) {
                                // Looks for one of the rule's attributes whose bytes equal this
                                // value's key.
                                Pair<String, String> pair = findMatchingPair(rule.getAttributeBytes(), data, keyOffset, keyLength, valueOffset, valueLength);
                                if (pair != null) {
                                    matchedHashes.add(rule.hashCode());
                                    Map<String, Object> attributes = matchedRecords.get(rule.hashCode());
                                    if (attributes == null) {
                                        attributes = new HashMap<>();
                                        attributes.put(RULE_ID_KEY, rule.getId());
                                        // The first match for a rule creates its record, starting
                                        // with the rule id.
                                        matchedRecords.put(rule.hashCode(), attributes);
                                    } else if (!isEntityMatch) {
                                        // Keep the previous record under another key and start a new one for this rule
                                        matchedRecords.put(rule.hashCode() + keyOffset, attributes);
                                        Map<String, Object> attr = new HashMap<>();
                                        attr.put(RULE_ID_KEY, rule.getId());
                                        matchedRecords.put(rule.hashCode(), attr);
                                        attributes = attr;
                                    }
                                    // The value is converted according to its JSON value type
                                    // before it is stored.
                                    attributes.put(pair.first, valueType.convert(pair.second));
                                }
                            }
                        }
                    }
                } else {
                    // When a non-scalar value ends, the current object is left, so later values
                    // must match by path again.
                    matchedHashes.clear();
                }
            }

            @Override
            public void onValueStart(JsonParser.ValueType valueType, byte[] data, int offset, int length, int lineNumber) {
                if (!valueType.isValue()) {
                    // Entering an object or array also starts a fresh matching scope.
                    matchedHashes.clear();
                }
            }

            void resetRules(Collection<UrlRule.RuleRequest> rules) {
                this.rules = rules;
                if (offsets.length != maxJsonPathLength) {
                    offsets = new int[maxJsonPathLength];
                    lengths = new int[maxJsonPathLength];
                }
                this.matchedRecords.clear();
                this.matchedHashes.clear();
                // Depth restarts at 0, so no key levels carry over from the previous payload.
                this.depth = 0;
            }

            private Pair<String, String> findMatchingPair(Set<byte[]> attributes, byte[] data, int keyOffset, int keyLength, int valueOffset,
                                                          int valueLength) {
                for (byte[] attr : attributes) {
                    // An attribute matches when its bytes equal the key region in the payload.
                    if (ByteArrayUtils.regionMatches(data, attr, keyOffset, keyLength)) {
                        // Decoded with the platform default charset and cut to maxValueSize
                        // characters; the key is decoded separately and becomes the map key.
                        String value = new String(data, valueOffset, valueLength);
                        if (value.length() > maxValueSize) {
                            value = value.substring(0, maxValueSize);
                        }
                        String key = new String(data, keyOffset, keyLength);
                        return new Pair<>(key, value);
                    }
                }
                return null;
            }
        }
    }
}
