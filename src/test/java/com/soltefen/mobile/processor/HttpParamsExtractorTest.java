/*
 * Tests HttpParamsExtractor against URL rules that a RuleRepository loads from JSON. extract
 * mimics an interceptor: it finds the rule for the URL, wraps both bodies in an HttpExchange,
 * picks the processor by the rule's type and copies out the records that processor returns. Each
 * record maps attribute names to values and holds the rule id under RULE_ID_KEY. The tests cover
 * query decoding and the value-size cap, JSON paths and arrays, the nesting limit, malformed JSON
 * and form bodies.
 */
package com.soltefen.mobile.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.network.HttpExchange;
import com.soltefen.mobile.network.HttpPayload;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpParamsExtractorTest {

    /**
     * The test expects three of these four rules to load; the /broken entry has no req or res
     * section. The /login rule gives its type in lower case.
     */
    private static final String RULES = "{'rules':["
            + "{'urlMatcher':'/search','type':'GET','req':[{'id':'q1','attributes':['q','token']}]},"
            + "{'urlMatcher':'/cart','type':'POST','req':[{'id':'c1','attributes':['sku'],'path':['items']}],"
            + "'res':[{'id':'r1','attributes':['total'],'path':['order','summary']}]},"
            + "{'urlMatcher':'/login','type':'post','req':[{'id':'l1','attributes':['user']}]},"
            + "{'urlMatcher':'/broken','type':'POST'}]}";

    private final RuleRepository repository = new RuleRepository();
    private final HttpParamsExtractor extractor = new HttpParamsExtractor();

    @Before
    public void setUp() {
        // Single quotes are swapped for double quotes to turn RULES into valid JSON.
        repository.loadRules(ConfigNode.fromJson(RULES.replace('\'', '"')));
    }

    /**
     * A null body gives a null payload, so either side of the exchange can be missing. The header
     * map carries one lower-case content-type entry.
     */
    private static HttpPayload payload(String contentType, String body) {
        return body == null ? null : new HttpPayload(Collections.singletonMap("content-type", Collections.singletonList(contentType)),
                body.getBytes(StandardCharsets.UTF_8));
    }

    /** What a network interceptor does with an exchange. */
    private List<Map<String, Object>> extract(String url, String contentType, String request, String response) {
        // The URL must match a rule, because the rule's type is read without a null check.
        UrlRule rule = repository.findRuleFor(url);
        HttpExchange exchange = new HttpExchange(url, payload(contentType, request), payload("application/json", response));
        // The records are copied into a list so tests can index and iterate them.
        return new ArrayList<>(extractor.getProcessor(rule.getType()).extractParams(exchange, rule));
    }

    private static String repeat(char c, int n) {
        // The array starts as n '\0' characters, which are all replaced with c; n = 300 gives 300
        // copies of c.
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void queryValuesAreDecodedAndCutToMaxValueSize() {
        assertEquals(3, repository.getRules().size());
        // A path that matches no urlMatcher gives no rule.
        assertNull(repository.findRuleFor("https://shop/home?q=1"));

        // The query value q is percent-decoded, token is 300 characters long, and other is not a
        // listed attribute.
        List<Map<String, Object>> data = extract("https://shop/search?q=red%20shoes&token=" + repeat('x', 300) + "&other=1", null, null, null);
        assertEquals(1, data.size());
        assertEquals("q1", data.get(0).get(HttpParamsExtractor.RULE_ID_KEY));
        assertEquals("red shoes", data.get(0).get("q"));
        // the same 256 characters as bodies and JSON give
        assertEquals(256, ((String) data.get(0).get("token")).length());

        // Lowering the cap to 10 cuts the 20 y characters below to 10.
        extractor.applyConfig(ConfigNode.fromJson("{\"maxValueSize\":10}"));
        assertEquals(10, ((String) extract("/search?token=" + repeat('y', 20), null, null, null).get(0).get("token")).length());
        // A query with none of the listed attributes yields no record at all.
        assertTrue(extract("/search?other=1", null, null, null).isEmpty());
    }

    @Test
    public void jsonBodiesGiveOneRecordPerEntity() {
        // Two elements of items hold a sku; the top-level sku lies outside the items path and is
        // not picked.
        String request = "{\"items\":[{\"id\":\"1\",\"sku\":\"A\"},\n {\"id\":\"2\",\"sku\":\"B\"}],\"sku\":\"top\"}";
        // Three totals sit at different depths; the order/summary path selects 12.5.
        String response = "{\"total\":1,\"order\":{\"summary\":{\"currency\":\"EUR\",\"total\":12.5},\"total\":99}}";
        List<Map<String, Object>> data = extract("https://shop/v1/cart?x=1", "application/json; charset=utf-8", request, response);

        HashSet<Object> skus = new HashSet<>();
        Object total = null;
        for (Map<String, Object> record : data) {
            if ("c1".equals(record.get(HttpParamsExtractor.RULE_ID_KEY))) {
                skus.add(record.get("sku"));
            } else {
                assertEquals("r1", record.get(HttpParamsExtractor.RULE_ID_KEY));
                total = record.get("total");
            }
        }
        // two array elements are two records, whatever the key order
        assertEquals(new HashSet<Object>(java.util.Arrays.asList("A", "B")), skus);
        // The three records are two c1 records (A and B) plus one r1 record.
        assertEquals(3, data.size());
        assertEquals(12.5, total);

        // a body nested deeper than maxJsonPathLength (20 keys) is parsed once the setting allows it
        String deep = "{\"order\":{\"summary\":{\"total\":5}},\"x\":";
        for (int i = 0; i < 21; i++) deep += "{\"k\":";
        // There are 22 closing braces: one for each of the 21 k objects and one for the outer
        // object.
        deep += "1" + repeat('}', 22);
        // At the default limit the deep body yields nothing, and that includes the shallow total.
        assertTrue(extract("/cart", "application/json", null, deep).isEmpty());
        extractor.applyConfig(ConfigNode.fromJson("{\"maxJsonPathLength\":30}"));
        // Once the limit is 30, the integer total comes back as a Long.
        assertEquals(5L, extract("/cart", "application/json", null, deep).get(0).get("total"));

        // malformed JSON yields nothing; a form body gives its raw values
        assertTrue(extract("/cart", "application/json", "{\"items\":[{\"sku\":\"A\"}", null).isEmpty());
        // username does not match the user attribute, so only the exact key counts.
        Collection<Map<String, Object>> form = extract("/login", "application/x-www-form-urlencoded", "username=x&user=bob%40mail&pass=1", null);
        // Unlike query values, form values keep their percent-encoding.
        assertEquals("bob%40mail", form.iterator().next().get("user"));
    }
}
