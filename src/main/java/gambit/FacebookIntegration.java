/*
 * Bridges the Facebook SDK session to native game code. Static entry points log in, check or close
 * the session, fetch friends, post a feed story and send invites. Each asynchronous outcome is
 * wrapped in a FacebookResult and handed to passResult, which queues the matching native callback
 * on the game view's event queue. Every login state change flows through statusCallback into
 * onSessionStateChange, which loads the user's id and name into current_user_id and
 * current_user_name before reporting the login. Dialogs and request execution are posted to the UI
 * thread through BaseHelper's activity, so BaseHelper's activity, context and view must be set
 * before any call.
 */
package gambit;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FacebookIntegration {
	 
	 public static int REQUEST_CODE = 0xFACE;
	 /**
	  * Command ids that passResult compares against to pick which native callback receives a
	  * result.
	  */
	 public final static int CMD_LOGIN = 1;
    public final static int CMD_GET_FRIENDS = 2;
    public final static int CMD_INVITE = 3;
    public final static int CMD_POST = 4;
    
    private static String app_id = "";
    
    /**
     * Shared with the native side through facebookDidLogin. Written and cleared inside runnables
     * queued on the view, read when passResult and facebookLogin report a login, and empty
     * whenever no user has been fetched.
     */
    public static String current_user_id = "";
    public static String current_user_name = "";
    
    public static void logWrite(String log)
    {
      Log.v(BaseHelper.TAG, log);
    }
    
	/**
	 * Hands an activity result to the active session so the SDK can finish a login or permission
	 * flow it started. With no active session the result is only logged and dropped.
	 */
	public static void onRequestResult(int req, int res, Intent data)
	{
		Session se = Session.getActiveSession();
		
		if(se != null)
		{
			logWrite("FB onActivityResult========== ok");
        
			se.onActivityResult(BaseHelper.getActivity(), req, res, data);
		}
		else
			logWrite("FB onActivityResult========== session null");
		
	}
    
	/**
	 * Stops at the first item of subset missing from superset. An empty subset always yields true.
	 */
	private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
    
	/**
	 * Asks for publish_actions only when an open session lacks it. With no session, or a closed
	 * one, it does nothing. Nothing here reports the outcome to native code.
	 */
	private static void checkPublishPermissions()
	{
		Session se = Session.getActiveSession();
		
		if(se == null || se.isClosed())
			return;
		
		final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

		List<String> permissions = se.getPermissions();
		
		logWrite("FB PERMISSIONS:"+permissions.toString());
		
		if(!isSubsetOf(PUBLISH_PERMISSIONS, permissions)) 
		{
			Session.NewPermissionsRequest newPermissionsRequest = new Session
					.NewPermissionsRequest(BaseHelper.getActivity(), PUBLISH_PERMISSIONS);
			se.requestNewPublishPermissions(newPermissionsRequest);
		}		
	}
    
    /**
     * With no open session, reports code 3 at once. Otherwise it shows a full-screen web dialog
     * for the given action and params on the UI thread and maps the outcome to a CMD_INVITE
     * result: a returned request id gives 0, a cancel exception or a missing request id gives 2,
     * and any other error gives 1.
     */
    private static void showInviteDialog(final String action, final Bundle params) 
    {
        Session se = Session.getActiveSession();
        
        if(se == null || se.isClosed())
        {
        	passResult(FacebookIntegration.CMD_INVITE, new FacebookResult(3));
        	return;
        }
        
        // run a looper thread and then push the dialog to the UI thread
        (new Thread() {
            public void run()
            {
                // Gives this helper thread its own message queue; loop() below blocks while it
                // processes that queue, until the dialog is shown.
                Looper.prepare();
                // Captured before posting so the UI-thread runnable can quit this thread's loop
                // right after show(). Looper.loop below then returns and the helper thread ends.
                final Looper looper = Looper.myLooper();
                
                BaseHelper.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	
                        WebDialog requestsDialog = (
                            new WebDialog.Builder(BaseHelper.getContext(), Session.getActiveSession(), action, params))
                                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                                    @Override
                                    public void onComplete(Bundle values,
                                        FacebookException error) {
                                        logWrite("FB WEB DIALOG COMPLETE");
                                        
                                        if (error != null) {
                                            if (error instanceof FacebookOperationCanceledException) {
                                            	passResult(FacebookIntegration.CMD_INVITE, new FacebookResult(2));
                                            	
                                            } else {
                                            	passResult(FacebookIntegration.CMD_INVITE, new FacebookResult(1));
                                              
                                            }
                                        } else {
                                            // values can be null on completion, so it is checked
                                            // before the request id is read.
                                            final String requestId = values != null ? values.getString("request") : null;
                                            if (requestId != null) {
                                            	passResult(FacebookIntegration.CMD_INVITE, new FacebookResult(0));
                                            	
                                            } else {
                                            	passResult(FacebookIntegration.CMD_INVITE, new FacebookResult(2));
                                            }                                          
                                        }
                                    }
                        })
                        .build();
                        
                        // The flag is set before show() so the dialog window opens full screen.
                        requestsDialog.getWindow().setFlags(
                        		WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        		WindowManager.LayoutParams.FLAG_FULLSCREEN);

                        requestsDialog.show();
                        looper.quit();
                    }
                    
                });
                
              Looper.loop();
            }
        }).start();
        
     }
    
    
	/**
	 * Every asynchronous outcome ends here. The native callback chosen by cmd runs later from the
	 * view's event queue, not on the caller's thread. For CMD_LOGIN the active session is read at
	 * run time; if it has been cleared by then, token "?" and error 9999 are sent instead of
	 * res.error. Friends results pass res.response, which is "" for one-argument results. Any
	 * other cmd value is ignored.
	 */
	private static void passResult(final int cmd, final FacebookResult res)
	{
		 BaseHelper.getView().queueEvent
	      ( 
	         new Runnable() 
	         {
	            public void run ()
	            {
	            	
		            if(cmd == FacebookIntegration.CMD_LOGIN)
		            {
		            	if(Session.getActiveSession() != null)
		            		facebookDidLogin( Session.getActiveSession().getAccessToken(), res.error, current_user_id, current_user_name);
		            	else 
		            		facebookDidLogin( "?", 9999, current_user_id, current_user_name);
		            }
		            else if(cmd == FacebookIntegration.CMD_GET_FRIENDS)
		            {
		            	facebookRequestLoggedInUserFriendsResponse(res.error, res.response);
		            }
		            else if(cmd == FacebookIntegration.CMD_INVITE)
		            {
		            	facebookDidInvite(res.error);
		            }
		            else  if(cmd == FacebookIntegration.CMD_POST)
		            {
		            	facebookDidPost(res.error);
		            }    
	            }
	      });	
	}
	
	/**
	 * One callback is shared by every openActiveSession call, so all session transitions go
	 * through onSessionStateChange.
	 */
	private static Session.StatusCallback statusCallback = new SessionStatusCallback();
	 
	/**
	 * Runs on each session transition. An opened state makes the session active and sends a me
	 * request; the login is reported from that request's callback. A failed login clears the user
	 * fields and reports code 1. Any closed state also clears the fields, without a report.
	 */
	private static void onSessionStateChange(Session session, SessionState state, Exception exception) 
	{          
		logWrite("FB SESSION STATE CHANGE TO: "+state.toString());
		
		if (state.isOpened()) {
              
			logWrite("STATE OPENED ====");
			
            // passResult and the public entry points look the session up through getActiveSession,
            // so it is made active before anything is reported.
            Session.setActiveSession(session);
            
            Request req = Request.newMeRequest(session, new Request.GraphUserCallback() {
				
            	@Override
				public void onCompleted(final GraphUser user, Response response) 
				{
					// The id and name are set before passResult is called, so the queued
					// facebookDidLogin reads the new values. A null user clears them and reports
					// code 2.
					if(user != null)
					{
						BaseHelper.getView().queueEvent
				        ( 
				          new Runnable() 
				          {
				             public void run ()
				             {
				            	logWrite("USER REQUESTED ====");
				            	
								current_user_id = user.getId();
								current_user_name = user.getName();

						    	passResult(FacebookIntegration.CMD_LOGIN, new FacebookResult(0));
				             }
				        });
					}
					else
					{
						current_user_id = "";
						current_user_name = "";
				    	 passResult(FacebookIntegration.CMD_LOGIN, new FacebookResult(2));
					}
				}
			});
            
            // Native code hears of a login only after this user lookup finishes, not when the
            // session first opens.
            req.executeAsync();
            
        }
		
		// we had some login error here
		if (state == SessionState.CLOSED_LOGIN_FAILED) {
			// Clearing is done through the view queue so the user fields change in order with the
			// queued native callbacks.
			BaseHelper.getView().queueEvent
	         ( 
		         new Runnable() 
		         {
		            public void run ()
		            {
					  	 current_user_id = "";
						 current_user_name = "";
						 
				    	 passResult(FacebookIntegration.CMD_LOGIN, new FacebookResult(1));
		            }
		         });
		}
		
		// we are already logged out
		if (state.isClosed()) {
			BaseHelper.getView().queueEvent
	         ( 
		         new Runnable() 
		         {
		            public void run ()
		            {
						 current_user_id = "";
						 current_user_name = "";
		            }
		         });
		 }
	}
	 
	private static class SessionStatusCallback implements Session.StatusCallback 
	{
		@Override
	    public void call(Session session, SessionState state, Exception exception) {
	    	onSessionStateChange(session, state, exception);
	    }  
	 }
    
    /**
     * Posts the five fields to me/feed as a POST request executed from the UI thread. With no open
     * session it returns silently. Its callback does nothing, so no result reaches native code.
     */
    private static void fbPublishStory(final String name, final String caption, final String description, final String link, final String picture) 
    {        
        final Session se = Session.getActiveSession();
        
        if(se == null || se.isClosed())
        	return;
        
        final Bundle postParams = new Bundle();
        postParams.putString("name", name);
        postParams.putString("caption", caption);
        postParams.putString("description", description);
        postParams.putString("link", link);
        postParams.putString("picture", picture);
       
        BaseHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            
        	Request.Callback callback= new Request.Callback() {
                public void onCompleted(Response response) {
                }
            };
    
            Request request = new Request(se, "me/feed", postParams, 
                                    HttpMethod.POST, callback);
    
            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();
            }
                
        });
    }
    
	/**
	 * Only records the id; it opens no session.
	 */
	public static void facebookInit(String fb_app_id)
	{
		app_id = fb_app_id;
	}
	
	/**
	 * True only when a session exists and is in an opened state.
	 */
	public static boolean facebookIsSessionValid()
	{
		Session se = Session.getActiveSession();
		
		return se != null && se.isOpened();
	}
	
	/**
	 * Tries to restore a login without showing UI. A session holding a cached token is reopened
	 * with user_friends, a session in any other state is left alone, and with no session a fresh
	 * silent open is attempted. Any resulting transition reaches onSessionStateChange.
	 */
	public static void facebookCheckSession()
	{
		Session se = Session.getActiveSession();
		
		if(se != null)
		{
			// reopen a cached session silently with the user_friends permission
			if(se.getState() == SessionState.CREATED_TOKEN_LOADED)
			{
				logWrite("FB SESSION OPEN CHECK");
				
				Session.openActiveSession(BaseHelper.getActivity(), false, Arrays.asList("user_friends"), statusCallback);
			}
		}	
		else
			// just open silently, without login UI
			Session.openActiveSession(BaseHelper.getActivity(), false, statusCallback);
	}
	
	public static void facebookLogin()
	{
		// An already open session is reported straight away with the cached user id and name. The
		// call is made on the calling thread, not through the view queue.
		if(facebookIsSessionValid())
		{
			facebookDidLogin(Session.getActiveSession().getAccessToken(), 0, current_user_id, current_user_name);
		}
		else
		{
			// The login UI may be shown here. The outcome reaches native code later through
			// statusCallback and passResult, not from this method.
			logWrite("FB SESSION OPEN");
			
			// open with the user_friends read permission only
			Session.openActiveSession(BaseHelper.getActivity(), true, Arrays.asList("user_friends"), statusCallback);
		}
	}
	
	/**
	 * Closes the session and clears its stored token, then clears the active session. After that
	 * facebookIsSessionValid is false and facebookCheckSession takes its silent-open path.
	 */
	public static void facebookLogout()
	{
		logWrite("FB LOGOUT");
		
		Session se = Session.getActiveSession();
		
		if(se != null)
		{
			logWrite("FB session not null======");
			
			se.closeAndClearTokenInformation();
		}
		
		Session.setActiveSession(null);
	}
   
   /**
    * When no session is open it returns without any callback. Otherwise it requests the friends
    * list with only the id and name fields. Success passes the raw JSON of the response's graph
    * object with code 0; a missing response or graph object passes code 3.
    */
   public static void facebookRequestLoggedInUserFriends()
   {
	   // handled request for logged user friends
	   
	   if(!facebookIsSessionValid())
		   return;
	   
	   Session
      se = Session.getActiveSession();
      
      if(se == null || se.isClosed())
      {
      	passResult(FacebookIntegration.CMD_GET_FRIENDS, new FacebookResult(3));
      	return;
      }
	   
       	logWrite("FB START FRIEND REQUEST");
       
		final Request
	   friendRequest = Request.newMyFriendsRequest(se, new Request.GraphUserListCallback() 
	{
	     @Override
	     public void onCompleted(List<GraphUser> users, Response response) 
	     {
	    	 // friends request
	    	 GraphObject obj = response != null ? response.getGraphObject() : null;
	    	 
	    	 if(obj != null)
			 {
			 	 passResult(FacebookIntegration.CMD_GET_FRIENDS, new FacebookResult(0, obj.getInnerJSONObject().toString()));	
			 }
	    	 else
	    		 passResult(FacebookIntegration.CMD_GET_FRIENDS, new FacebookResult(3));
			}
	    });
      
     	Bundle parameters = new Bundle(); 
     	parameters.putString("fields", "id, name"); // additional fields when needed
     	    	
     	friendRequest.setParameters(parameters);
     	
     	// The request is built on the caller's thread and executed from the UI thread.
     	BaseHelper.getActivity().runOnUiThread(new Runnable(){

			@Override
			public void run() {
				friendRequest.executeAsync();
			}
     		
     	});
	   
   }
   
   /**
    * With no open session, reports code 3. Otherwise it shows a feed dialog on the UI thread,
    * prefilled with the five fields. A returned post id gives 0, completion without one gives 1,
    * and a cancel exception or any other error gives 2.
    */
   public static void facebookPublishStoryOnWall( final String name, final String caption, final String description, final String link, final String picture) 
   {
       final Session se = Session.getActiveSession();
       
       // handler to post image on feed post
       
       if(se == null || se.isClosed())
       {
       		passResult(FacebookIntegration.CMD_POST, new FacebookResult(3));
       		return;
       }
       
       final Bundle params = new Bundle();
       params.putString("name", name);
       params.putString("caption", caption);
       params.putString("description",
           description);
       params.putString("link", link);
       params.putString("picture",
           picture);
      
       BaseHelper.getActivity().runOnUiThread(new Runnable() {
	       @Override
	       public void run() {
	    	   
		    	   WebDialog feedDialog = (
			        new WebDialog.FeedDialogBuilder(BaseHelper.getActivity(),
			        se,
			        params))
			        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
		
			            @Override
			            public void onComplete(Bundle values,
			                FacebookException error) {
			                if (error == null) {
			                    // When the story is posted, echo the success
			                    // and the post Id.
			                    final String postId = values.getString("post_id");
			                    if (postId != null) {
			                    	passResult(FacebookIntegration.CMD_POST, new FacebookResult(0));
			                    } else {
			                        // User clicked the Cancel button
					            	passResult(FacebookIntegration.CMD_POST, new FacebookResult(1));
			                    }
			                } else if (error instanceof FacebookOperationCanceledException) {
			                    // User clicked the "x" button
			                	passResult(FacebookIntegration.CMD_POST, new FacebookResult(2));
			                } else {
			                    // Generic, ex: network error
			                	passResult(FacebookIntegration.CMD_POST, new FacebookResult(2));
			                }
			            }
			        })
			        .build();
			        feedDialog.show();
	       }
       });
   }
   
   /**
    * uids is passed unchanged as the to parameter of an apprequests dialog. The result comes back
    * as facebookDidInvite through showInviteDialog.
    */
   public static void facebookInviteFriends(String uids, String message)
   {   
       // the user selects who to invite in this dialog
	   Bundle parameters = new Bundle();
       parameters.putString("message", message);
       parameters.putString("to", uids);
       
       showInviteDialog("apprequests", parameters);
   }
   
   //==========================================================================
   // various response implementations
   //==========================================================================
 
   public static native void facebookRequestLoggedInUserFriendsResponse(int error, String response);
   /**
    * These are implemented in native code. passResult calls them from the view's event queue, and
    * facebookLogin also calls facebookDidLogin directly.
    */
   public static native void facebookDidLogin(String token, int error, String user_id, String user_name);
   public static native void facebookDidLogout();
   public static native void facebookDidInvite(int error);
   public static native void facebookDidPost(int error);
   
   //==========================================================================
   // internal classes
   //==========================================================================
   
   
   private static class FacebookResult
   {
	   int error; 								// 0 - ok , 1 - error, 2 - cancel, 3 - no session
	   	   
	   String response; 						// string response
	   
	   public FacebookResult(int err, String resp)
	   {
		   error = err;
		   response = resp;
	   }
	   
	   /**
	    * One-argument results carry an empty response string, which is what the friends callback
	    * receives on failure.
	    */
	   public FacebookResult(int err)
	   {
		   this(err, "");
	   }
   };
}
