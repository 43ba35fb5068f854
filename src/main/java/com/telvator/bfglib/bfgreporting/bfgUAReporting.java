/*
 * Runs the user-acquisition reporting work once for each session start. sessionStarted starts this
 * service with a plain intent. onHandleIntent then runs on the service's worker thread and builds
 * a new database helper and rule engine. It drives the session-start sequence through them.
 */
package com.telvator.bfglib.bfgreporting;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.IntentUtils;
import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgUAReporting extends IntentService {
    private static final String SERVICE_NAME = bfgUAReporting.class.getName();
    private static final String TAG = bfgUAReporting.class.getSimpleName();

    private bfgUAReportingDatabase mDatabase;
    private bfgUAReportingRuleEngine mRuleEngine;


    /**
     * Notify bfgUAReporting that a new session has started.
     *
     * @param context The context used to start the service.
     */
    public static void sessionStarted(Context context) {
        // A null context is ignored and no service is started.
        if (context != null) {
            IntentUtils.startService(context, new Intent(context, bfgUAReporting.class));
        }
    }

    public bfgUAReporting() {
        super(SERVICE_NAME);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        bfgLog.debug(TAG, "Starting IntentService");
        Context context = getBaseContext();

        // A new helper for each intent means its cached first launch time and day numbers are
        // worked out again for this session.
        mDatabase = new bfgUAReportingDatabase(context);
        mRuleEngine = new bfgUAReportingRuleEngine(context, mDatabase);

        processNewSessionStartEvent(mDatabase, mRuleEngine);

        exportDatabase();
    }

    /**
     * Rules are defined and expired ones disabled before the session is counted. processRules
     * therefore sees the current rule set and the updated session counts.
     */
    void processNewSessionStartEvent(bfgUAReportingDatabase database, bfgUAReportingRuleEngine ruleEngine) {
        ruleEngine.defineRules();
        ruleEngine.disableExpiredRules();
        database.incrementSessionCount();
        ruleEngine.processRules();
    }

    private void exportDatabase() {
    }

}
