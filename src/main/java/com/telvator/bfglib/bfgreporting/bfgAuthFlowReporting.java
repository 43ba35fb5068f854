package com.telvator.bfglib.bfgreporting;

import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgTimeManager;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

public class bfgAuthFlowReporting {

    private static final String TAG = bfgAuthFlowReporting.class.getSimpleName();
    public static final String EVENT_NAME = "raveAuthFlow";
    private static final int EVENT_TYPE_SHOWN = 0;
    private static final int EVENT_TYPE_CLICKED = 1;
    /**
     * Upper bound, in the units returned by getCustomEventSize, for the logged payload.
     */
    private static final int MAX_MTS_PAYLOAD_SIZE = 3000;
    /**
     * The events list is trimmed to this count before sending, the first event included.
     */
    private static final int MAX_EVENTS_TO_LOG = 12;
    private static final int MIN_EVENTS_TO_CHECK_PAYLOAD_SIZE = 20;

    private String mVersion = "1.0";
    /**
     * Every shown scene is pushed, and init() leaves this stack as it is, so it keeps growing
     * across flows.
     */
    private Stack<String> mSceneNameStack = new Stack<>();
    private String mCurrentSceneName;
    private ArrayList<bfgAuthFlowEventData> mEvents = new ArrayList<>(); // events buffered before logging
    private String mOrigin = null;

    // list of scenes
    public static final String SCENE_LOGOUT = "sign out";
    public static final String SCENE_AUTH_HOME = "authStart";
    public static final String SCENE_WELCOME = "joinBFG welcome";
    public static final String SCENE_SIGNUP_INV_EMAIL = "joinBFG Main invalid email";
    public static final String SCENE_SIGNUP_INV_PWD = "joinBFG Main invalid password";
    public static final String SCENE_SIGNUP_DUP_EMAIL = "joinBFG Main email exists";
    public static final String SCENE_SIGNUP = "joinBFG Main";
    public static final String SCENE_SIGNUP_UNDERAGE = "joinBFG underage";
    public static final String SCENE_LOGIN_INV_EMAIL = "signInBFG Main invalid email";
    public static final String SCENE_LOGIN = "signInBFG Main";
    public static final String SCENE_LOGIN_INV_PWD = "signInBFG Main invalid password";
    public static final String SCENE_FORGOT_PWD_SENT = "signInBFG forgot password email sent";
    public static final String SCENE_FORGOT_INV_EMAIL = "signInBFG forgot password invalid email";
    public static final String SCENE_FORGOT = "signInBFG forgot password";
    public static final String SCENE_WELCOME_GOOGLE = "Google welcome";
    public static final String SCENE_WELCOME_FB = "FB welcome";
    public static final String SCENE_NWLTR = "newsletter signup";
    public static final String SCENE_NWLTR_DUP_EMAIL = "newsletter signup email exists";
    public static final String SCENE_NWLTR_INV_EMAIL = "newsletter signup invalid email";
    public static final String SCENE_NWLTR_SUBSCRIBED = "newsletter subscribed";
    public static final String SCENE_NWLTR_UNDERAGE = "newsletter underage";
    public static final String SCENE_NWLTR_CASL = "newsletter CASL";
    public static final String SCENE_PROFILE = "profile";

    // public hotspots
    public static final String HOTSPOT_TOS = "tos";
    public static final String HOTSPOT_PRIVACY = "privacy policy";
    public static final String HOTSPOT_DONE = "done";
    public static final String HOTSPOT_SAVE = "save";
    public static final String HOTSPOT_CLOSE = "close";
    public static final String HOTSPOT_X_CLOSE = "X close";
    public static final String HOTSPOT_LOGOUT = "sign out";
    public static final String HOTSPOT_CANCEL_LOGOUT = "don't sign out";
    public static final String HOTSPOT_BACK = "back";


    public static final String HOTSPOT_CONNECT_FB = "connect to FB";
    public static final String HOTSPOT_SIGNIN_FB = "sign in FB";
    public static final String HOTSPOT_REGISTER_EMAIL = "register with email";
    public static final String HOTSPOT_SIGNUP = "sign up";
    public static final String HOTSPOT_SEND_EMAIL = "send email";
    public static final String HOTSPOT_LOGIN_EMAIL = "log in with email";
    public static final String HOTSPOT_SIGNIN_GOOGLE = "sign in with Google";
    public static final String HOTSPOT_SIGNIN = "sign in";
    public static final String HOTSPOT_REGISTER = "register";
    public static final String HOTSPOT_NOT_NOW = "not now";
    public static final String HOTSPOT_NEED_HELP = "need help";
    public static final String HOTSPOT_FORGOT = "forgot";

    public bfgAuthFlowReporting() {
        super();
    }

    /**
     * Initialize the report for usage. In particular clear out previous events.
     */
    public void init() {
        // Only buffered events are dropped. The scene stack, current scene and origin are kept.
        mEvents.clear();
    }

    /**
     * Log that a scene was shown and set it as the current scene
     */
    public void logSceneShown(String scene) {
        mCurrentSceneName = scene;
        // Pushing here lets selectPriorScene step back to the scene shown before this one.
        mSceneNameStack.push(scene);

        logEvent(scene, EVENT_TYPE_SHOWN, null);
    }

    /**
     * Identical to logSceneShown().
     * Use this method for showing a sub scene of the current scene.
     */
    public void logSubsceneShown(String scene) {
        mCurrentSceneName = scene;
        mSceneNameStack.push(scene);

        logEvent(scene, EVENT_TYPE_SHOWN, null);
    }

    /**
     * Logs a tap on a hot spot.
     *
     * @param inSceneName The name assigned to the scene for this report.
     * @param inHotSpot   The hot spot that got tapped.
     */
    public void logUserTap(String inSceneName, String inHotSpot) {
        logEvent(inSceneName, EVENT_TYPE_CLICKED, inHotSpot);
    }

    /**
     * Selects the prior scene as the current scene.
     */
    public void selectPriorScene() {
        // The bottom entry is never popped, so after any scene has been shown there is always a
        // current scene.
        if (mSceneNameStack.size() > 1) {
            mSceneNameStack.pop();
            mCurrentSceneName = mSceneNameStack.peek();
        }
    }

    public void logUserTap(String inHotSpot) {
        // A null scene makes logEvent use the current scene name.
        logUserTap(null, inHotSpot);
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    protected String getVersion() {
        return mVersion;
    }

    public String getCurrentSceneName() {
        return mCurrentSceneName;
    }

    public void setOrigin(@Nullable String origin) {
        mOrigin = origin;
    }

    /**
     * Logs all the saved events and clears buffered events.
     */
    protected void sendCustomEvent() {
        if (mEvents.size() > 0) {
            Hashtable<String, Object> params = new Hashtable<>();
            params.put("version", mVersion);
            // The live list is put into the payload.
            params.put("flow", mEvents);
            discardEventsIfMessageTooLarge(params);
            bfgReporting.sharedInstance().logBfgCustomEvent(EVENT_NAME, params);
            // A new list is assigned instead of clear(), so the list already placed in params
            // keeps its events.
            mEvents = new ArrayList<>();
        }
    }

    /**
     * If the event params are too large, discard events until the payload size is at most 3000.
     * The oldest events will be discarded first.
     *
     * @param params data to be validated and possibly modified if there is too much data
     */
    private void discardEventsIfMessageTooLarge(Hashtable<String, Object> params) {
        bfgReporting reportingInstance = bfgReporting.sharedInstance();
        int eventCount = mEvents.size();
        // When there are too many events, discard the oldest ones to limit the size of the JSON object.
        while (mEvents.size() > MAX_EVENTS_TO_LOG) {
            removeOldestEvent();
        }
        if (eventCount >= MIN_EVENTS_TO_CHECK_PAYLOAD_SIZE) {
            while (mEvents.size() > 1 && reportingInstance.getCustomEventSize(bfgAuthFlowReporting.EVENT_NAME, params) > MAX_MTS_PAYLOAD_SIZE) {
                removeOldestEvent();
            }
        }
    }

    /**
     * Remove the oldest event from the list unless there are less than 2 events.
     */
    private void removeOldestEvent() {
        if (mEvents.size() <= 1) {
            return;
        }
        // Index 1 is removed because the first event is always kept. For example, [A, B, C]
        // becomes [A, C].
        mEvents.remove(1); // The first event is always kept
    }

    /**
     * Saves an event to be logged.
     *
     * @param uiName    Name of the scene the event occurred in
     * @param eventType The type of event to be saved. Must exist within the allowed types
     * @param hotSpot   The hotspot that generated the event when applicable
     * @throws InvalidParameterException If type is an unsupported type.
     */
    private void logEvent(@Nullable String uiName, int eventType, @Nullable String hotSpot) {
        bfgAuthFlowEventData event = new bfgAuthFlowEventData();
        event.timeStampMs = bfgTimeManager.adjustedNowMs() / 1000;
        // Taps logged without a scene are attributed to whatever scene is current at the time of
        // the call.
        event.uiName = uiName == null ? getCurrentSceneName() : uiName;
        switch (eventType) {
            case EVENT_TYPE_SHOWN:
                event.shown = 1;
                break;
            case EVENT_TYPE_CLICKED:
                event.clicked = 1;
                break;
            default:
                // Only the two EVENT_TYPE constants are accepted. Any other value throws before
                // the event is buffered.
                throw new InvalidParameterException("Unsupported event type found: " + eventType);
        }
        event.hotSpot = hotSpot;
        // The origin is attached only to the next shown event and then cleared, so it is reported
        // once. Taps never carry it.
        if (eventType == EVENT_TYPE_SHOWN && mOrigin != null) {
            event.origin = mOrigin;
            mOrigin = null;
        }
        mEvents.add(event);
    }

    protected String getEventName() {
        return EVENT_NAME;
    }
}
