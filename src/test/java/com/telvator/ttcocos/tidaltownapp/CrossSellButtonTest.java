/*
 * Exercises CrossSellButton.parseFrom on JSON strings: fields that are present are copied, an
 * absent animationFrequency stays null rather than zero, and text that is not valid JSON yields
 * null instead of throwing.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrossSellButtonTest
{
    @Test
    public void parsesTheButtonAndKeepsAnOmittedFrequencyNull()
    {
        CrossSellButton button = CrossSellButton.parseFrom("{\"imageSourceUri\":\"file:///b.png\",\"animationType\":\"pulse\"}");
        assertEquals("file:///b.png", button.imageSourceUri);
        assertEquals("pulse", button.animationType);
        assertNull(button.animationFrequency);
        // A second, separate parse shows that a present frequency arrives boxed, which is why it
        // is compared with Integer.valueOf(3).
        assertEquals(Integer.valueOf(3), CrossSellButton.parseFrom("{\"animationFrequency\":3}").animationFrequency);
    }

    @Test
    public void malformedJsonGivesNull()
    {
        assertNull(CrossSellButton.parseFrom("{\"animationFrequency\":"));
    }
}
