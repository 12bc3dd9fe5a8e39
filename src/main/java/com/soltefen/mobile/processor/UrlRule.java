/*
 * Holds one configured URL rule: the matcher text, its type and the request and response matcher
 * lists, one of which may be null since loadRules requires only one of them. Each RuleRequest
 * keeps its attributes and path twice, as strings and as byte arrays in the platform's default
 * charset.
 */
package com.soltefen.mobile.processor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

public class UrlRule {

    public final String urlMatcher;
    public final String type;
    public final Collection<RuleRequest> requests;
    public final Collection<RuleRequest> responses;

    public UrlRule(String aUrlMatcher, String aType, Collection<RuleRequest> aRequests, Collection<RuleRequest> aResponses) {
        urlMatcher = aUrlMatcher;
        type = aType;
        requests = aRequests;
        responses = aResponses;
    }

    public Collection<RuleRequest> getRequests() {
        return requests;
    }

    public Collection<RuleRequest> getResponses() {
        return responses;
    }

    public String getType() {
        return type;
    }

    public String getUrlMatcher() {
        return urlMatcher;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "type=%s, urlMatcher=%s, requests=%s, responses=%s", type, urlMatcher, requests, responses);
    }

    public static class RuleRequest {

        public final String id;
        public final Set<String> attributes;
        /**
         * Byte arrays compare by identity, so this set holds one entry per input string and
         * contains() with a freshly encoded array is false; it suits iteration, not lookup.
         */
        public final Set<byte[]> attributeBytes;
        /**
         * Filled in the input's order, so the last path element is on top.
         */
        public final Stack<String> path;
        public final Stack<byte[]> pathBytes;

        public RuleRequest(String aId, Collection<String> aAttributes, Collection<String> aPath) {
            id = aId;
            // aAttributes must not be null; RuleRepository builds a request only after checking it
            // is non-empty.
            attributes = new HashSet<>(aAttributes);
            attributeBytes = new HashSet<>(aAttributes.size());
            for (String str: aAttributes) {
                attributeBytes.add(str.getBytes());
            }
            path = new Stack<>();
            pathBytes = new Stack<>();
            // A null path leaves both stacks empty.
            if (aPath != null) {
                for (String str: aPath) {
                    pathBytes.add(str.getBytes());
                }
                path.addAll(aPath);
            }
        }

        public Set<String> getAttributes() {
            return attributes;
        }

        public Set<byte[]> getAttributeBytes() {
            return attributeBytes;
        }

        public Stack<byte[]> getPathBytes() {
            return pathBytes;
        }

        public String getId() {
            return id;
        }

        public Stack<String> getPath() {
            return path;
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "id=%s, attributes=%s, path=%s", id, attributes, path);
        }
    }
}
