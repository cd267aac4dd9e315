package gambit;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * startSessionCPP always starts a session. StartSession(String) starts one only once
 * startSessionCPP has run. StartSession(Context, String) starts one directly.
 */
public class FlurryIntegration
{
	private static boolean isSessionStarted = false;

	private static boolean mSessionStartedCPP = false;
	private static boolean mSessionStartedJava = false;
	private static String mAppId = "";

	private static Map<String, String> parameters = new HashMap<String, String>();
	private static String eventName = "";

	/*
	 * Starts a Flurry session with the given context
	 */
	public static void StartSession(Context context, String id) 
	{
		mAppId = id;	
		isSessionStarted = true;
		
		FlurryAgent.onStartSession(context, id);
	}

	public static void StartSession(String id) 
	{		
		mAppId = id;
		mSessionStartedJava = true;
		
		if (mSessionStartedCPP) 
			startSessionPure();

		FlurryAgent.setLogEnabled(true);
	}

	/*
	 * Ends the running Flurry session, if any
	 */

	public static void StopSession()
	{
		// Only the Java flag is cleared. The CPP flag stays set, so a later StartSession(String)
		// starts a session again.
		mSessionStartedJava = false;
		
		if (isSessionStarted)
		{
		   try
		   {
				FlurryAgent.onEndSession(BaseHelper.getContext());
		   }
		   catch (Exception ex)
		   {}
		   
		   isSessionStarted = false;
		}
	}

	/**
	 * pure on session only
	 */
	private static void startSessionPure() 
	{
		try 
		{
			FlurryAgent.onStartSession(BaseHelper.getContext(), mAppId);
			
			// Set only when onStartSession did not throw. Failures are swallowed.
			isSessionStarted = true;
		} 
		catch (Exception ex)
		{}
	}

	// === CPP REQUESTS - DO NOT USE THEM ON THEIR OWN! === //

	public static void startSessionCPP(String id) 
	{
		mSessionStartedCPP = true;
		mAppId = id;

		startSessionPure();
	}

	/*
	* BEGIN ***************************
	* JAVA FUNCTIONS FOR PARAMS 
	**********************************/

	// this is the option to use within Java itself
	public static void LogFlurryEventBegin(String eventNm) 
	{
		// A fresh map per event keeps parameters from carrying over from the previous event.
		// Params added before any Begin go into the current map.
		parameters = new HashMap<String, String>();
		eventName = eventNm;
	}

	public static void LogFlurryEventAddIntParam(String key, int value) 
	{
		parameters.put(key, Integer.toString(value));
	}

	public static void LogFlurryEventAddStringParam(String key, String value) 
	{
		parameters.put(key, value);
	}

	public static void LogFlurryEventEnd() 
	{
		// Events ended before a session has started are dropped.
		if (isSessionStarted)
			FlurryAgent.logEvent(eventName, parameters);
	}

	/*
	* END ***************************
	* JAVA FUNCTIONS FOR PARAMS 
	**********************************/

	public static void LogFlurryEvent(String event) 
	{
		if (isSessionStarted)
			FlurryAgent.logEvent(event);
	}

}
