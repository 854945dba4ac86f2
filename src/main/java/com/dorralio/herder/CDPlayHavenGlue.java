/*
 * Connects an Android activity to the PlayHaven content SDK, turning named events into a
 * preload-then-send cycle. Lifecycle calls register and unregister the session, and initGlue sets
 * the credentials and opens a session on the UI thread. On a first checkForEvent for a name, a
 * request is preloaded and cached in requestMap. A later call sends that cached request and marks
 * an ad as displayed. The delegate callbacks clear that flag on dismissal or failure and pass a
 * status string to native code through CDAndroidNativeCalls. onCreate must run first, because it
 * sets the activity and the map that every other method uses.
 */
package com.dorralio.herder;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.playhaven.src.common.PHAPIRequest;
import com.playhaven.src.common.PHConfig;
import com.playhaven.src.common.PHSession;
import com.playhaven.src.publishersdk.content.PHContent;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.playhaven.src.publishersdk.content.PHPurchase;
import com.playhaven.src.publishersdk.content.PHReward;
import com.playhaven.src.publishersdk.open.PHPublisherOpenRequest;

import java.util.Hashtable;

import org.json.JSONObject;

public class CDPlayHavenGlue 
	implements 	PHPublisherContentRequest.ContentDelegate, 
	            PHPublisherContentRequest.FailureDelegate,
	            PHPublisherContentRequest.RewardDelegate,
	            PHPublisherContentRequest.PurchaseDelegate {

	private Activity activity;                                                          
    /**
     * True from the moment a cached request is sent until a dismiss or failure callback arrives;
     * while it is set, checkForEvent sends nothing new and only checks the timeout.
     */
    private boolean adDisplayed;
    private String currentEventName;
    /**
     * Cached requests keyed by event name; entries are added by the preload runnable on the UI
     * thread and removed by checkForEvent on the caller's thread.
     */
    private Hashtable<String, PHPublisherContentRequest> requestMap;
    /**
     * Set by the timeout in checkForEvent; once true, every call returns false until onCreate
     * resets it.
     */
    private boolean playHavenBad = false;
    /**
     * System.nanoTime() of the last send, or zero when no send is waiting for a display callback.
     */
    private long timeSinceSend = 0;
	
	public void onCreate(Activity act, Bundle b)
	{
		Log.d("DorraLio", "CDPlayHavenGlue.onCreate()");
		
		activity = act;
        adDisplayed = false;
		requestMap = new Hashtable<String, PHPublisherContentRequest>();
		playHavenBad = false;
		timeSinceSend = 0;
    }
	
	public void onResume()
	{
        PHSession.register(activity);
	}
	
	
	public void onPause()
	{
        PHSession.unregister(activity);
	}
	
	
	public void initGlue(String token, String secret)
	{
		
		Log.d("DorraLio", "CDPlayHavenGlue.initGlue()");

    	// Copied into final locals so the anonymous Runnable can capture them.
    	final String t = token;
    	final String s = secret;
    	
		// configure and open the session on the UI thread
		activity.runOnUiThread(new Runnable()
        {
        	public void run() 
        	{
        		PHConfig.token = t;
        		PHConfig.secret = s;
        		
        		PHPublisherOpenRequest request = new PHPublisherOpenRequest(activity);
        		request.send();
        	}
        });		
		
	}
	
	
	/**
	 * Returns true only when a cached request is handed to the UI thread for sending during this
	 * call. A fromTick call never starts a new preload, so periodic polling can only send what
	 * earlier non-tick calls preloaded.
	 */
	public boolean checkForEvent(String eventName, boolean fromTick)
	{
		
		boolean ret = false;
		
		boolean foundRequest = false;
		
		final String requestName = eventName;
		
		Log.d("DorraLio", String.format("CDPlayHavenGlue.checkForEvent(\"%s\")", eventName ));
		
		if (playHavenBad)
		{
			ret = false;
		}
 	    else if (adDisplayed)
	    {
 	    	// Zero means didDisplayContent has already arrived, so the timeout no longer applies
 	    	// even though adDisplayed stays true.
 	    	if (timeSinceSend != 0)  
	    	{
	    		long adDisplayedTime = System.nanoTime();
	    		// Converts nanoseconds to milliseconds, e.g. a send at 0 ns checked at
	    		// 61,000,000,000 ns gives 61000.0, which is past the 60000 limit.
	    		double  delta = (adDisplayedTime - timeSinceSend) / 1000000.0; 
	    		// give up on PlayHaven after 60 seconds without a response
	    		if (delta > 60000)
	    		{
	    			Log.e( "DorraLio", "CDPlayHavenGlue: Play Haven not responding, disabling!");
	    			playHavenBad = true;
	    			adDisplayed = false;
	    		}
	    	}
	        ret = false;
	    }
		else 
		{
	    	if ( requestMap.containsKey(eventName) )
	    	{
	    		Log.d("DorraLio", "CDPlayHavenGlue.checkForEvent(): Hashtable has event");
	    		
	    		final PHPublisherContentRequest cachedRequest = requestMap.get(eventName);
	    		boolean performSend = false;
	    		// The lookup, readiness check and removal happen together under the object's
	    		// monitor.
	    		synchronized(this)
	    		{
		    		if ( cachedRequest != null )
		    		{
		    			foundRequest = true;
		    			
		    			String preload = (String) cachedRequest.getAdditionalParams().get("preload");
		    			
		    			if ( preload == null || preload != "1")
		    			{
		    				// do nothing, will try in next iteration
		    			}
		    			else
		    			{	    				
		    	    		// Removing the entry before sending means a cached request is sent at
		    	    		// most once, and the next non-tick call for this name starts a fresh
		    	    		// preload.
		    	    		requestMap.remove(eventName);
		    	    		
		    	    		performSend = true;
		    			}	    			
		    		}    			
	    		}

	    		if (performSend)
	    		{
	    			// Set before the send is posted so that calls made in the meantime already see
	    			// an ad in progress, and the timeout clock starts now.
	    			adDisplayed = true;
	    			timeSinceSend = System.nanoTime();
	    			
			    	activity.runOnUiThread(new Runnable()
			        {
			        	public void run() 
			        	{
			        		cachedRequest.send();
			        		Log.d("DorraLio", String.format("CDPlayHavenGlue.checkForEvent(\"%s\") sending!", requestName ) );
			        	}
			        });	    			
		    		
			    	ret = true;
	    		}
	    		
	    	}
	    	

	   		// A cached request that is not ready yet sets foundRequest, so no second preload is
	   		// started for the same name.
	   		if (   foundRequest == false 
	    		&& fromTick == false )
	   		{
				// preload the content so it can be shown on a later call
				CDPlayHavenGlue glue = this;
		    	activity.runOnUiThread(new Runnable()
		        {
		        	public void run() 
		        	{
						PHPublisherContentRequest request = new PHPublisherContentRequest(activity, glue, requestName );
			            request.preload();

			            // The entry appears only once this runnable has run, so non-tick calls
			            // made before then can queue another preload for the same name.
			            requestMap.put( requestName, request );

	                	Log.d("DorraLio", String.format("CDPlayHavenGlue.checkForEvent(\"%s\") preload...", requestName ) );
		        	}
		        });	    	
	    	}
			
	    		
		}
		return ret;
	}

	 
	public boolean isShowingAd()
	{
        return adDisplayed;
	}	
	
	// -- Delegate methods
	
	public void requestSucceeded(PHAPIRequest request, JSONObject responseData) {
		Log.d("DorraLio", "CDPlayHavenGlue.requestSucceeded()");
	}
	
	
	public void requestFailed(PHAPIRequest request, Exception e) {
		Log.d("DorraLio", "CDPlayHavenGlue.requestFailed()");
	}
	
	// -- Content delegate methods

    public void willGetContent(PHPublisherContentRequest request) {
    	Log.d( "DorraLio", "CDPlayHavenGlue: Will get content...");
    }

    
    public void willDisplayContent(PHPublisherContentRequest request, PHContent content) {
        String s = String.format("CDPlayHavenGlue: Recieved content: %s. \n-------\npreparing for display", content);
    	Log.d("DorraLio", s);
    }

    
    public void didDisplayContent(PHPublisherContentRequest request, PHContent content) {
        String s = String.format("CDPlayHavenGlue: Displayed content: %s", content);
    	Log.d("DorraLio", s);
        
        CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_PLAYHAVEN_STRING, "didDisplayContent" );
        // Clearing the send time stops the 60-second timeout, while adDisplayed stays set until
        // the content is dismissed.
        timeSinceSend = 0;

     }

    
    public void didDismissContent(PHPublisherContentRequest request, PHPublisherContentRequest.PHDismissType type) {
        String s = String.format("CDPlayHavenGlue: User dismissed request: %s of type: %s", request, type.toString());
    	Log.d("DorraLio", s);
        // Clearing the flag lets the next checkForEvent send or preload again.
        adDisplayed = false;
        CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_PLAYHAVEN_STRING, "didDismissContent" );
    }

    
    public void shouldMakePurchase(PHPublisherContentRequest request, PHPurchase purchase) {
    }

    
    public void unlockedReward(PHPublisherContentRequest request, PHReward reward) {
    }

    
    public void didFail(PHPublisherContentRequest request, String error) {
        String s = String.format("CDPlayHavenGlue: Failed with error: %s", error);
    	Log.d("DorraLio", s);
		// Like a dismissal, a failure frees checkForEvent to try again and tells native code which
		// path ended the ad.
		adDisplayed = false;
		CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_PLAYHAVEN_STRING, "didFail" );
     }

    
    public void contentDidFail(PHPublisherContentRequest request, Exception e) {
        String s = String.format("CDPlayHavenGlue: Content failed with error; %s", e);
    	Log.d("DorraLio", s);        
    	adDisplayed = false;
    	CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_PLAYHAVEN_STRING, "contentDidFail" );
    }

}
