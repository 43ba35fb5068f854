/*
 * Tests bfgGdprConfig.setValuesFromJson against arrays of policies. A single required policy is
 * VALID. An optional policy with no decline button text is INVALID_OBJECT. Two policies whose ids
 * differ only in case give FAILED_REQUIREMENTS, and getDuplicatePolicyId(true) then returns the
 * later id.
 */
package com.telvator.bfglib.bfgGdpr;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GdprConfigTest
{
    /**
     * Every policy gets a title, text and accept button but no decline button text.
     */
    private static JSONObject policy(String id, boolean optional) throws Exception
    {
        return new JSONObject().put("id", id).put("title", "Terms").put("policyText", "Our terms").put("acceptButtonText", "Accept")
                .put("config", new JSONObject().put("optional", optional));
    }

    @Test
    public void answersTheDialogsCannotShowAreRejected() throws Exception
    {
        bfgGdprConfig config = new bfgGdprConfig();
        assertEquals(bfgGdprConfig.VALID, config.setValuesFromJson(new JSONArray().put(policy("terms", false))));
        assertEquals("an optional policy needs a decline button", bfgGdprConfig.INVALID_OBJECT,
                config.setValuesFromJson(new JSONArray().put(policy("offers", true))));
        // terms and TERMS count as the same id.
        assertEquals(bfgGdprConfig.FAILED_REQUIREMENTS,
                config.setValuesFromJson(new JSONArray().put(policy("terms", false)).put(policy("TERMS", false))));
        assertEquals("TERMS", config.getDuplicatePolicyId(true));
    }
}
