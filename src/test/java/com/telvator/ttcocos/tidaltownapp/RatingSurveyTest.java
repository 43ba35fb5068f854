/*
 * Follows the "no" answer. It opens a survey, and submitting the survey queues a ratingSurvey
 * telemetry event in the mtsEventQueue setting. The event leaves the queue once the telemetry stub
 * accepts it. A thanks dialog follows, and after that no prompt is shown again.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingSurveyTest
{
    /**
     * A stub that answers any POST matching /telemetry/ with status 200, so the queued survey
     * event can be delivered.
     */
    private static final String TELEMETRY = "{\"request\":{\"method\":\"POST\",\"urlPattern\":\"/telemetry/\"},\"response\":{\"status\":200}}";

    @Test
    public void noOpensTheSurveyWhoseAnswersAreSentThenThanks() throws Exception
    {
        AppActivity screen = TestApp.launch(TestApp.STARTUP_SETTINGS, TELEMETRY).get();
        TestApp.runUntil(() -> bfgSettings.get("review_url") != null);
        bfgRating.sharedInstance().userDidSignificantEvent(screen);
        shadowOf(Looper.getMainLooper()).idle();

        // The negative button is the "no" answer, and the survey dialog replaces the prompt.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog survey = ShadowDialog.getLatestDialog();
        ((CheckBox) survey.findViewById(R.id.checkbox_confused)).setChecked(true);
        ((EditText) survey.findViewById(R.id.edittext_comments)).setText("too hard");
        survey.findViewById(R.id.btnSubmit).performClick();
        // The event is read right after the click, before any send, so it is still in the queue
        // with the answers in it.
        String queued = bfgSettings.getString("mtsEventQueue", "");
        // The quote before true is escaped because each queued event body is stored as a JSON
        // string inside the queue.
        assertTrue(queued, queued.contains("ratingSurvey") && queued.contains("confused\\\":true") && queued.contains("too hard"));
        // The event leaves the queue only after the stub's 200 reply, which the next assertion
        // confirms.
        TestApp.runUntil(() -> !bfgSettings.getString("mtsEventQueue", "").contains("ratingSurvey"));
        assertFalse("the server has it", bfgSettings.getString("mtsEventQueue", "").contains("ratingSurvey"));

        Dialog thanks = ShadowDialog.getLatestDialog();
        assertTrue(thanks.isShowing() && !survey.isShowing());
        thanks.findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(thanks.isShowing() || bfgManager.isPaused());

        bfgRating.sharedInstance().userDidSignificantEvent(screen);
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog is built, so the latest dialog is still the closed thanks dialog.
        assertFalse("no never asks again", ShadowDialog.getLatestDialog().isShowing());
    }
}
