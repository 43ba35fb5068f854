package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Gson maps the version and rules fields directly to JSON keys of the same names.
 */
public class bfgUAReportingRules
{
	private static final String TAG = bfgUAReportingRules.class.getSimpleName();

	protected int version;
	protected ArrayList<bfgUAReportingRule> rules = new ArrayList<>();

	public int getVersion()
	{
		return version;
	}
	public void setVersion(int version)
	{
		this.version = version;
	}

	public ArrayList<bfgUAReportingRule> getRules()
	{
		return rules;
	}
	public void setRules(ArrayList<bfgUAReportingRule> rules)
	{
		this.rules = rules;
	}

	/**
	 * Never returns null. On syntax errors, empty input or a missing list, the result is version 0
	 * with an empty rule list.
	 */
	public static bfgUAReportingRules parse(String json)
	{
		try
		{
			Gson gson = new Gson();
			bfgUAReportingRules rules = gson.fromJson(json, bfgUAReportingRules.class);
			// Missing or empty JSON yields no object; fall back to an empty rule set
			if (rules == null || rules.getRules() == null)
			{
				rules = new bfgUAReportingRules();
			}
			for (bfgUAReportingRule rule : rules.getRules())
			{
				// The reporting DB starts out empty every launch and so needs default values.
				// The first time a rule is reported is done in memory. All subsequent updates use the database.
				// Default the values needed by the API and allow the rules engine to populate the properties
				// when it queries the DB for current rule status
				rule.setEnabled(true);
				rule.setLastReportedDay(0);
				rule.setRepeatCnt(0);
			}
			return rules;
		}
		catch (JsonSyntaxException ex)
		{
			bfgLog.d(TAG, String.format(Locale.US, "Invalid JSON: '%s'", json), ex);
		}

		bfgUAReportingRules rules = new bfgUAReportingRules();
		rules.setVersion(0);
		rules.setRules(new ArrayList<bfgUAReportingRule>());
		return rules;
	}
}
