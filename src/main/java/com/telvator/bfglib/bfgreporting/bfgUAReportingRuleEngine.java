package com.telvator.bfglib.bfgreporting;

import android.content.Context;

import com.telvator.bfglib.DeepLinkAttribution.DeepLinkAttributionMgr;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgFileUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * Loads the rule set from the app's asset JSON and merges it with the rule state stored in
 * bfgUAReportingDatabase. It runs each active rule's query and, when the query returns a row,
 * sends the rule's event.
 */
public class bfgUAReportingRuleEngine
{
	//<editor-fold desc="Fields">

	private static final String TAG = bfgUAReportingRuleEngine.class.getSimpleName();

	private static final String RULES_LIST_ASSET = "UAReportingRules.json";
	private static final String HISTORY_KEY = "hist";
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms. This fits in an int and is widened to long, which makes
	 * products with it long.
	 */
	private static final long MS_PER_HOUR = 1 * 60 * 60 * 1000;

	private Context mContext;
	private bfgUAReportingDatabase mDatabase;
	private bfgUAReportingRules mRules;

	//</editor-fold>

	//<editor-fold desc="Lifecycle">

	public bfgUAReportingRuleEngine(Context context, bfgUAReportingDatabase database)
	{
		mContext = context;
		mDatabase = database;
	}

	//</editor-fold>

	//<editor-fold desc="Public API">

	public void defineRules()
	{
		// Load rules from asset bundle
		String jsonString = getAssetString(RULES_LIST_ASSET);
		// parse never returns null. A missing asset (getAssetString returns null) or invalid JSON
		// gives an empty list, which the size check below catches.
		mRules = bfgUAReportingRules.parse(jsonString);

		// If json parse fails, get out
		if (mRules.getRules().size() == 0)
		{
			bfgLog.e(TAG, "Failed to parse rules list. Verify the " + RULES_LIST_ASSET + " file");
			return;
		}

		bfgUAReportingRules dbRules = mDatabase.getRules();

		// Transition prior UA reporting to new ESP reporting when an old version is found
		if (dbRules.getVersion() == 0)
		{
			// Rules disabled here are written to the DB and stay disabled in mRules, because the
			// same rule objects are added and merged below.
			migrateHistoryReporting(mRules);
		}

		// If the current rule set is outdated, add new rules
		if (mRules.getVersion() != dbRules.getVersion())
		{
			// Both calls compare against dbRules as read before this block. Rules added here are
			// therefore never treated as obsolete, and the version is stored only after both
			// finish.
			addNewRulesToDatabase(mRules, dbRules);
			disableObsoleteRules(mRules, dbRules);
			mDatabase.setRulesVersion(mRules.getVersion());
		}

		// Update the Database rule values with any new data pulled in from the rules asset bundle
		dbRules = prepareForQATesting(dbRules);
		// Copies the stored enabled flag, last day and count onto the asset rules that
		// processRules iterates. Without this, every rule would start enabled with a count of 0.
		// Rules added above are not in dbRules, so they keep their parse defaults.
		updateExistingRules(mRules, dbRules);
	}

	public void processRules()
	{
		// defineRules has not run yet. After a failed parse, mRules is set but empty, so the loop
		// does nothing.
		if (mRules == null)
			return;
		
		// Since the DB schema/data should be established by now, find the current calendar day
		int periodDay = mDatabase.getCalendarDay();

		// Iterate through the list of rules
		for (bfgUAReportingRule rule : mRules.getRules())
		{
			// See if the subject rule should be run
			boolean onceDaily = rule.getOnceDaily();
			// A once-daily rule reported on day 3 is skipped again on day 3 and runs on day 4.
			if (!rule.isEnabled() || (onceDaily && rule.getLastReportedDay() >= periodDay))
			{
				// Rule is not active or has already been run today
				continue;
			}

			// Execute the query. Returned values is non-null if a match was found
			// If value list is not null, then send the TUNE value
			String query = rule.getQuery();
			// Only [[CalendarDay]] and [[PeriodDay]] are substituted into queries.
			if (query.contains("[["))
			{
				query = replaceQueryPlaceholders(query);
			}

			// null means no match. A non-null map's entries fill the [[key]] placeholders in the
			// event name.
			HashMap<String, String> values = mDatabase.executeQuery(query);
			if (values != null)
			{
				// Found a rule match. Send the TUNE value
				bfgLog.debug(TAG, String.format(Locale.US, "Rule match found. Rule #%d, Tune: '%s' '%s'",
					rule.getRuleId(), rule.getTuneEvent(), values.toString()));
				sendTuneMessage(rule.getTuneEvent(), values);

				// Update repeat count
				rule.setRepeatCnt(rule.getRepeatCnt() + 1);
				rule.setLastReportedDay(periodDay);

				// Disable rule if repeat count has been satisfied
				if (rule.getRepeatMax() != 0 && rule.getRepeatCnt() >= rule.getRepeatMax())
				{
					rule.setEnabled(false);
				}
				// Written on every match, disabled or not, so the count and day persist.
				mDatabase.updateRule(rule);
			}

		}
	}

	//</editor-fold>

	//<editor-fold desc="Internal">

	String getAssetString(String assetName)
	{
		// Returns null when the asset cannot be opened or read.
		String content = null;

		try
		{
			InputStream stream = mContext.getAssets().open(assetName);
			content = bfgFileUtils.readStreamToString(stream);
			stream.close();
		}
		catch (IOException ex)
		{
			bfgLog.d(TAG, String.format(Locale.US, "Unable to load asset: '%s'", assetName), ex);
		}

		return content;
	}

	/**
	 * After a rules update, new rules will need to be added to the DB vs. being updated
	 * @param jsonRules rules from the asset bundle json file
	 * @param dbRules rules currently stored in the DB
	 */
	void addNewRulesToDatabase(bfgUAReportingRules jsonRules, bfgUAReportingRules dbRules)
	{
		for (bfgUAReportingRule jsonRule : jsonRules.getRules())
		{
			boolean found = false;
			for (bfgUAReportingRule dbRule : dbRules.getRules())
			{
				if (jsonRule.getRuleId() == dbRule.getRuleId())
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				mDatabase.updateRule(jsonRule);
			}
		}
	}

	private void disableObsoleteRules(bfgUAReportingRules jsonRules, bfgUAReportingRules dbRules)
	{
		for (bfgUAReportingRule dbRule : dbRules.getRules())
		{
			// obsolete ends true only when no asset rule shares this id. Such rules stay in the DB
			// but are disabled.
			boolean obsolete = true;
			for (bfgUAReportingRule jsonRule : jsonRules.getRules())
			{
				if (dbRule.getRuleId() == jsonRule.getRuleId())
				{
					obsolete = false;
					break;
				}
			}
			if (obsolete)
			{
				dbRule.setEnabled(false);
				mDatabase.updateRule(dbRule);
			}
		}
	}

	/**
	 * Stored state overrides the asset defaults. The DB is written only when a rule has just maxed
	 * out, for example when the asset lowers repeatMax to 2 and the stored count is already 2.
	 */
	private void updateExistingRules(bfgUAReportingRules jsonRules, bfgUAReportingRules dbRules)
	{
		for (bfgUAReportingRule jsonRule : jsonRules.getRules())
		{
			bfgUAReportingRule dbRule = null;
			for (bfgUAReportingRule possibleRule : dbRules.getRules())
			{
				if (jsonRule.getRuleId() == possibleRule.getRuleId())
				{
					dbRule = possibleRule;
					break;
				}
			}

			if (dbRule != null)
			{
				jsonRule.setEnabled(dbRule.isEnabled());
				jsonRule.setLastReportedDay(dbRule.getLastReportedDay());
				jsonRule.setRepeatCnt(dbRule.getRepeatCnt());

				// If a rule is currently in effect, see if it needs to be disabled for maxing out
				// its reporting attempts
				if (jsonRule.isEnabled() && jsonRule.getRepeatMax() != 0 && jsonRule.getRepeatCnt() >= jsonRule.getRepeatMax())
				{
					jsonRule.setEnabled(false);
					mDatabase.updateRule(jsonRule);
				}
			}
		}
	}

	/**
	 * Needs defineRules to have run first, because it reads mRules. expiresAfterHours 0 means the
	 * rule never expires. 48 hours means 172,800,000 ms after the stored first launch time.
	 */
	public void disableExpiredRules()
	{
		long elapsedMs = bfgTimeManager.sharedInstance().adjustedDate().getTime() - mDatabase.getFirstLaunchDtm();
		for (bfgUAReportingRule rule : mRules.getRules())
		{
			if (rule.getExpiresAfterHours() != 0 && elapsedMs > rule.getExpiresAfterHours() * MS_PER_HOUR)
			{
				rule.setEnabled(false);
				mDatabase.updateRule(rule);
			}
		}
	}

	/**
	 * An event definition is either a bare name or name|key|value|...: an odd part count of at
	 * least 3, e.g. "D1|level|5". After placeholder filling, it goes to bfgHasOffers and, for
	 * D1/D3 only, to DeepLinkAttributionMgr.
	 */
	private void sendTuneMessage(String eventName, HashMap<String, String> values)
	{
		String event = replacePlaceholderValues(eventName, values);
		bfgLog.debug(TAG, String.format(Locale.US, "Sending TUNE/AppsFlyer event '%s'", event));

		if (tuneIsReady())
		{
			if (!event.contains("|"))
			{
				bfgHasOffers.sharedInstance().logMobileAppTrackingCustomEvent(event);
			}
			else
			{
				// Convert the string into the parameter list that bfgHasOffers was expecting
				String[] parts = bfgTextUtils.split(event, "|");

				if (parts.length >= 3 && (parts.length % 2) == 1)
				{
					bfgHasOffers.sharedInstance().logMobileAppTrackingCustomEvent(parts);
				}
				else
				{
					bfgLog.e(TAG, String.format(Locale.US, "Ignoring invalid Tune event definition: '%s'", event));
				}
			}
		}
		else
		{
			bfgLog.e(TAG, String.format(Locale.US, "Unable to send '%s' event with Tune/HasOffers", eventName));
		}

		if (DeepLinkAttributionMgr.getInstance().isEnabled())
		{
			// Do not send cohort analytics events for anything except D1 and D3 rules
			if (!eventName.equalsIgnoreCase("D1") && !eventName.equalsIgnoreCase("D3"))
			{
				bfgLog.debug(TAG, String.format(Locale.US, "Ignoring UA event '%s' because is shouldn't be logged for non-TUNE analytics", eventName));
				return;
			}

			String[] rulePartsArray = bfgTextUtils.split(event, "|");
			Map<String, Object> rulePartsMap = new HashMap<>();

			// Check that we have a value for each key. Otherwise, ignore the attribution event
			if (rulePartsArray.length % 2 == 1)
			{
				// Pairs start after the name: parts[1]/parts[2], parts[3]/parts[4]. With an even
				// part count the map stays empty, but the name is still logged.
				for (int i = 1; i < rulePartsArray.length; i+=2)
				{
					rulePartsMap.put(rulePartsArray[i], rulePartsArray[i + 1]);
				}
			}
			else
			{
				bfgLog.debug(TAG, String.format(Locale.US, "Invalid attribution message. Missing value for key/value pair: '%s'", event));
			}

			DeepLinkAttributionMgr.getInstance().logAnalytic(rulePartsArray[0], rulePartsMap);
		}
		else
		{
			bfgLog.e(TAG, String.format(Locale.US, "Unable to send '%s' event. All DeepLinkAttributionMgr plugins are disabled", eventName));
		}
	}

	/**
	 * Blocks the calling thread for up to 60 s (600 × 100 ms). Returns false on interrupt, or if
	 * the retries run out.
	 */
	private boolean tuneIsReady()
	{
		NSNotificationCenter center = NSNotificationCenter.defaultCenter();
		if (center == null)
		{
			// No notification center, no Tune, no fun
			return false;
		}

		// Give Tune/HasOffers up to 60 seconds to finish assembling before proceeding. 600 x 100ms
		int retries = 600;
		while (!bfgHasOffers.sharedInstance().tuneIsAvailable() && retries > 0)
		{
			try
			{
				bfgLog.debug(TAG, String.format(Locale.US, "Waiting for Tune to finish setup. %d retries remaining", retries));
				Thread.sleep(100);
				retries--;
			}
			catch (InterruptedException ex)
			{
				bfgLog.debug(TAG, "Interrupted while waiting for Tune/HasOffers to come online");
				return false;
			}
		}

		if (retries <= 0)
		{
			bfgLog.debug(TAG, "Tune failed to setup");
		}

		return (retries > 0);
	}

	/**
	 * Only keys present in values are replaced. Any other [[name]] is left in the string.
	 */
	private String replacePlaceholderValues(String eventName, HashMap<String, String> values)
	{
		if (values == null)
			return eventName;
		if (!eventName.contains("[["))
			return eventName;

		for (String key : values.keySet())
		{
			String placeholder = String.format(Locale.US, "[[%s]]", key);
			if (eventName.contains(placeholder))
			{
				eventName = eventName.replace(placeholder, values.get(key));
			}
		}

		return eventName;
	}

	private String replaceQueryPlaceholders(String query)
	{
		HashMap<String, String> values = new HashMap<>();
		values.put("CalendarDay", String.valueOf(mDatabase.getCalendarDay()));
		values.put("PeriodDay", String.valueOf(mDatabase.getPeriodDay()));
		return replacePlaceholderValues(query, values);
	}


	/**
	 * First time running with the new ESP reporting system. Force the DB to reflect expected
	 * current status based on hist values, if they exist.
	 */
	private void migrateHistoryReporting(bfgUAReportingRules rules)
	{
		// Set before the hist check, so expiry has a start time even when there is no history.
		mDatabase.setFirstLaunchDtm(bfgTimeManager.sharedInstance().getFirstLaunchDateTime());

		Hashtable hist = (Hashtable) bfgSettings.get(HISTORY_KEY);
		if (hist == null)
			return;

		// if D1 is in the history list, add it as a known session day and disable the D1 rule
		if (hist.containsKey("D1"))
		{
			mDatabase.insertSpecificSessionDay(2);
			bfgUAReportingRule rule = findRuleByTuneEvent(rules, "D1");
			if (rule != null)
			{
				rule.setEnabled(false);
				mDatabase.updateRule(rule);
			}
		}

		// if D3 is in the history list, add it as a known session day and disable the D3 rule
		if (hist.containsKey("D3"))
		{
			mDatabase.insertSpecificSessionDay(4);
			bfgUAReportingRule rule = findRuleByTuneEvent(rules, "D3");
			if (rule != null)
			{
				rule.setEnabled(false);
				mDatabase.updateRule(rule);
			}
		}
	}

	/**
	 * Case-insensitive; returns the first match, or null.
	 */
	private bfgUAReportingRule findRuleByTuneEvent(bfgUAReportingRules rules, String tuneEvent)
	{
		for (bfgUAReportingRule rule : rules.getRules())
		{
			if (rule.getTuneEvent().equalsIgnoreCase(tuneEvent))
			{
				return rule;
			}
		}
		return null;
	}

	/**
	 * Removes a comment from the SQL query. Everything after -- on a line is removed
	 * @param line source sql line. This can be part or all of a query. The string does not need to end in a semicolon
	 * @return SQL line minus the comments
	 */
	String removeSqlComment(String line)
	{
		int index = line.indexOf("--");
		if (index < 0)
			return line.trim();
		return line.substring(0, index).trim();
	}

	//</editor-fold>

	//<editor-fold desc="QA Helpers">

	/**
	 * Hook that can be used to modify rule values prior to processing for QA testing.
	 * These changes should not be committed to the production code.
	 */
	private bfgUAReportingRules prepareForQATesting(bfgUAReportingRules dbRules)
	{
		return dbRules;
	}

	//</editor-fold>
}
