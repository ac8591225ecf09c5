/*
 * Checks the pure rules behind several app features with plain JUnit assertions and no Android
 * screen: the text that blocks a shop switch, the shop list texts, create-form validation order,
 * OAuth callback parsing and state matching, the subscription end-day rule, the update gate and
 * its download-URL check, tile reordering and merging, and guide step resumption. Each test calls
 * static helpers or small objects directly and compares what they return. The guide test also
 * keeps state in an in-memory GuideStore, backed by a map and a set that it inspects after each
 * call.
 */
package com.talvivia.app;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The rules the sign-in, shop, subscription, update, tile and guide jobs rest on. */
public class CoreRulesTest {

    @Test
    public void switchBlockReasonTellsOfUnsyncedWork() {
        // With zero unsynced syncs, sync problems and pending tickets the result is null, which
        // means nothing blocks the switch.
        assertNull(ShopSwitch.switchBlockReason(0, 0, 0));
        assertNull("negative counts block nothing", ShopSwitch.switchBlockReason(-1, -2, -3));
        // Counts come back in Bengali digits placed before a string key, so 2 pending syncs gives
        // the digit two followed by the suffix key.
        assertEquals("২pending_syncs_suffix", ShopSwitch.switchBlockReason(2, 0));
        assertEquals("sync_problem (১)", ShopSwitch.switchBlockReason(0, 1, 0));
        assertEquals("৩pending_tickets_suffix", ShopSwitch.switchBlockReason(0, 0, 3));
        // When there are several causes, the parts come in the order syncs, problem, tickets,
        // joined by a middle dot with a space on each side.
        assertEquals("১pending_syncs_suffix · sync_problem (২) · ৪pending_tickets_suffix", ShopSwitch.switchBlockReason(1, 2, 4));
    }

    @Test
    public void validateCreateChecksNameMobileCategoryInOrder() {
        // With every field blank the first check's message wins, and a name of only spaces counts
        // as blank. The next lines fill each earlier field in turn, so each later check is
        // reached, and null or spaces count as missing.
        assertEquals("ax_53c6898e", ShopSwitch.validateCreate(" ", "", ""));
        assertEquals("ax_a9a99dc5", ShopSwitch.validateCreate("Shop", null, "Grocery"));
        assertEquals("the registration form's category message", "ax_ad99473d", ShopSwitch.validateCreate("Shop", "017", "  "));
        assertNull("the address is optional", ShopSwitch.validateCreate("Shop", "017", "Grocery"));
    }

    @Test
    public void shopListTexts() throws Exception {
        // The list mixes a valid shop, a bare string and a shop with no name. parseShops skips the
        // non-object entry and keeps the other two in source order.
        JSONObject env = new JSONObject("{shops:[{id:7,name:'A',current:true,days_left:null},'junk',{id:8,days_left:3,plan_name:'Yearly'}]}");
        List<ShopSwitch.Shop> shops = ShopSwitch.parseShops(env);
        assertEquals(2, shops.size());
        assertTrue(shops.get(0).current);
        // A JSON null days_left maps to a Java null, not to zero.
        assertNull(shops.get(0).daysLeft);
        assertEquals("ax_e5693c0e", ShopSwitch.daysLeftText(shops.get(0)));
        // A plan name leads the days-left text, and the count 3 appears in Bengali digits between
        // two keys.
        assertEquals("Yearly · ax_42064cc8৩ax_364421a3", ShopSwitch.daysLeftText(shops.get(1)));
        // Usage shows used/limit; a limit of 0 drops the slash and the limit, leaving only the
        // used count.
        assertEquals("৫/২০ax_056e3d67", ShopSwitch.usageText(5, 20));
        assertEquals("no limit", "৫ax_056e3d67", ShopSwitch.usageText(5, 0));
    }

    @Test
    public void oauthCallbackParsingAndState() {
        // Only the talvivia scheme is accepted, so an https link returns null.
        assertNull(OAuthDeepLink.parse("https://oauth?token=x"));
        // %2B decodes to a literal plus, while a raw plus decodes to a space, as in form encoding.
        OAuthDeepLink.Result r = OAuthDeepLink.parse("talvivia://oauth?token=ab%2Bc&state=s1&state=s2");
        assertEquals("ab+c", r.token);
        assertEquals("the last repeated key wins", "s2", r.state);
        assertTrue(r.isSuccess());
        assertEquals("'+' decodes to a space", "a b", OAuthDeepLink.parse("talvivia://oauth?token=a+b").token);
        // An error parameter makes the result a failure even when a token is present. A link with
        // no parameters fails as well.
        OAuthDeepLink.Result err = OAuthDeepLink.parse("talvivia://oauth?error=access_denied&token=t");
        assertFalse(err.isSuccess());
        assertFalse(OAuthDeepLink.parse("talvivia://oauth").isSuccess());
        assertTrue(OAuthDeepLink.verifyState("abc", "abc"));
        assertFalse(OAuthDeepLink.verifyState("abd", "abc"));
        // Two empty strings do not match, so a callback cannot pass when no state was stored.
        assertFalse("nothing stored never matches", OAuthDeepLink.verifyState("", ""));
    }

    @Test
    public void subscriptionEndDayStillCounts() {
        // The end date is inclusive and expiry starts the next day. A blank end date never
        // expires.
        assertFalse(SubscriptionBlock.isExpired("2030-05-10", "2030-05-10"));
        assertTrue(SubscriptionBlock.isExpired("2030-05-10", "2030-05-11"));
        assertFalse(SubscriptionBlock.isExpired("2030-05-10", "2030-05-09"));
        assertFalse("no date, no gate", SubscriptionBlock.isExpired("", "2030-05-11"));
    }

    @Test
    public void updatePolicy() {
        // Judging by the three cases, 72 below 73 in the second argument blocks, 72 at the minimum
        // but below 73 in the third prompts softly, and zeros mean no policy.
        assertEquals(UpdateGate.BLOCK, UpdateGate.decide(72, 73, 80));
        assertEquals(UpdateGate.SOFT, UpdateGate.decide(72, 72, 73));
        assertEquals(UpdateGate.OK, UpdateGate.decide(72, 0, 0));
        // shouldSoftPrompt is false for SOFT when the flag is true, and false for BLOCK.
        assertFalse(UpdateGate.shouldSoftPrompt(UpdateGate.SOFT, true));
        assertFalse(UpdateGate.shouldSoftPrompt(UpdateGate.BLOCK, false));
        // The URL is trimmed. A host that only begins with the expected name, or plain http, falls
        // back to FALLBACK_DOWNLOAD_URL.
        assertEquals("https://shoptill.example/v3.apk", UpdateGate.resolveDownloadUrl(" https://shoptill.example/v3.apk "));
        assertEquals(UpdateGate.FALLBACK_DOWNLOAD_URL, UpdateGate.resolveDownloadUrl("https://shoptill.example.evil/x"));
        assertEquals(UpdateGate.FALLBACK_DOWNLOAD_URL, UpdateGate.resolveDownloadUrl("http://shoptill.example/x"));
    }

    @Test
    public void tileOrderKeepsSectionsAndPin() {
        Map<String, Integer> sec = new HashMap<>();
        sec.put("a", 0); sec.put("b", 0); sec.put("x", 1); sec.put("c", 0);
        List<String> order = new ArrayList<>(Arrays.asList("a", "b", "x", "c"));
        // b moves past x, which is in section 1, and lands after c, the next section-0 tile, so b
        // ends up last.
        assertTrue(TileOrder.moveWithinSection(order, "b", sec, false));
        assertEquals("skips the other section's tile", Arrays.asList("a", "x", "c", "b"), order);
        // b is now the last section-0 tile, so a further move returns false.
        assertFalse("the section's last tile stays", TileOrder.moveWithinSection(order, "b", sec, false));
        // merge keeps the saved order for ids still available, drops "gone", and appends new ids
        // in their available order.
        assertEquals(Arrays.asList("c", "a", "new"), TileOrder.merge(Arrays.asList("gone", "c", "a"), Arrays.asList("a", "c", "new")));
        // The pinned id t goes to the front, ahead of the saved order. b is absent from the saved
        // order, so it follows a.
        assertEquals(Arrays.asList("t", "a", "b"),
                TileOrder.mergeWithPin(Arrays.asList("a", "t"), Arrays.asList("a", "b", "t"), "t", new HashSet<>(Arrays.asList("a", "b"))));
    }

    @Test
    public void guideEngineResumesAndCompletes() {
        Map<String, Integer> steps = new HashMap<>();
        java.util.Set<String> done = new HashSet<>();
        GuideEngine.GuideStore store = new GuideEngine.GuideStore() {
            public int getStep(String f) { return steps.getOrDefault(f, 0); }
            public void setStep(String f, int s) { steps.put(f, s); }
            public boolean isDone(String f) { return done.contains(f); }
            public void setDone(String f) { done.add(f); }
            public void reset(String f) { steps.remove(f); done.remove(f); }
        };
        // A stored step of 99 is clamped on construction to index 5. That step is info-only, so
        // one advance finishes the guide.
        steps.put("sale", 99);
        GuideEngine e = new GuideEngine("sale", store);
        assertEquals("clamped to the last step", 5, e.index());
        assertTrue(e.current().isInfoOnly());
        e.advance();
        assertTrue(e.isComplete());
        assertTrue(done.contains("sale"));
        // Completion marks the guide done and resets its saved step to 0.
        assertEquals("a replay starts fresh", 0, (int) steps.get("sale"));
        // A new guide starts at step 0. advance saves step 1, whose screen is printer.
        GuideEngine p = new GuideEngine("printer", store);
        p.advance();
        assertEquals("printer", p.current().screen);
        assertEquals(1, (int) steps.get("printer"));
        // An unknown guide id gives zero steps instead of failing.
        assertEquals(0, new GuideEngine("nope", store).stepCount());
    }
}
