/*
 * Sends diagnostic events and counters from the app to a debug server over HTTP. Each public
 * method first checks WebPreferences: the global send-debug-logs flag and the set of tracked event
 * tokens from SecureConstants. sendDebugMessage maps an event code to one tracked token and, only
 * if that token is enabled, posts a form-encoded body on a new thread, retrying only the creation
 * of the connection. The other senders encode everything in the query string of a GET built
 * through openConnection. The advertiser senders run on their own thread, while the success,
 * failure, captcha and search counters run on the calling thread.
 */
package com.mp3.music.player.invenio.web.debug;

import android.os.Build;
import android.util.Log;

import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.utils.Utils;
import com.mp3.music.player.invenio.web.SecureConstants;
import com.mp3.music.player.invenio.web.WebPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

/**
 * Keeps no per-call state, so one instance can serve any number of calls; only the constants below
 * are shared.
 */
public class DebugInfoSender {
	
	/**
	 * Instance field read from the runtime class, so a subclass would log under its own simple
	 * name.
	 */
	private final String LOG_TAG = getClass().getSimpleName();

	/**
	 * Event codes passed as requestType and sent as the rqst parameter. A code that has no case in
	 * sendDebugMessage's switch (CAPTCHA_DEBUG_NA, VIEW_PAGER_ADAPTER_ILLEGAL_STATE_EXC,
	 * RECYCLER_ADD_VIEW_TO_PARENT, DEBUG_DDR_RESPONSE) leaves trace false and is never sent.
	 */
	public static final int DOWNLOAD_FAILED_1 = 4;
	public static final int DOWNLOAD_FAILED_2 = 5;
	
	/**
	 * The only code whose message gets extra text: DebugInfoCollector's scanner info is appended
	 * in parentheses.
	 */
	public static final int MEDIA_SCANNER_FAILED = 6;
	
	/**
	 * These two codes also fire the failure counter through sendRequestFailed, independently of
	 * whether the message itself is sent.
	 */
	public static final int YT_SOURCE_URL_FAILED = 50;
	public static final int YT_SOURCE_FAILED_UNKNOWN = 51;
	
	public static final int BILLING_ERROR_PURCHASE_LISTENER = 60;
	public static final int BILLING_ERROR_INITIALIZATION = 61;
	public static final int BILLING_ERROR_RETRIEVING_SKU = 62;
	public static final int BILLING_ERROR_GETTING_USER_PURCHASES = 63;
	public static final int BILLING_BAD_LAUNCH_FLOW = 64;
	public static final int BILLING_WRONG_SKU_LIST = 65;
	public static final int BILLING_UPPR_LEVEL_LAUNCH_ERROR = 66;
	public static final int BILLING_ACKNOWLAGE_RESULT = 67;
	
	/**
	 * Grouped with the download failures under TRACK_DND_EVENTS_DB.
	 */
	public static final int FAILED_TO_ADD_NEWLY_DOWNLOADED_TRACK = 36;
	public static final int ERROR_OPEN_OUTPUT_STREAM_ON_DOWNLAOD_1 = 35;
	public static final int ERROR_OPEN_OUTPUT_STREAM_ON_DOWNLAOD_2 = 34;
	
	public static final int LOCAL_YT_FAILED = 102;
	public static final int FAILED_TO_READ_YT_LINK = 79;
	
	public static final int BACKUP_SUCCESS = 121;
	public static final int BACKUP_ERROR = 120;
	
	public static final int RESTORE_SUCCESS = 123;
	public static final int RESTORE_ERROR = 122;
	
	public static final int VIEW_PAGER_ADAPTER_ILLEGAL_STATE_EXC = 130;
	
	public static final int YT_NEW_API_LINK_FAILED = 202;
	
	public static final int CAPTCHA_DEBUG_NA = 204;
	public static final int CAPTCHA_DEBUG = 205;
	public static final int DEBUG_429 = 206;
	public static final int YT_NEEDED_TAG_NOT_FOUND = 207;
	public static final int WEB_SEARCH_DEBUG = 208;
	public static final int UNKNOWN_YT_ERROR_NEW_ALG = 209;
	
	public static final int EXO_PLAYER = 250;
	public static final int EXO_PLAYER_NULL = 251;
	
	public static final int MUSIC_PLAYBACK = 252;
	
	public static final int WEB_ADAPTER_INVALID_POS = 253;
	
	public static final int RECYCLER_ADD_VIEW_TO_PARENT = 254;
	
	public static final int DEBUG_DDR_RESPONSE = 300;
	
	
	/**
	 * Query fragments that combine into "?action=...&app_v=5&pac=<package>" in the counter
	 * requests.
	 */
	private final String PACKAGE_PARAM = "pac=";
	private final String AMP = "&";
	private final String APP_VERSION_PARAM = "app_v";
	private final String EQ = "=";
	private final String ACTION_PARAM = "?action";

	/**
	 * Captured once per instance and used for the header names, method names and the UTF-8 charset
	 * name.
	 */
	private SecureConstants constants = SecureConstants.getInstance();
	
	private static HashMap<Long, Integer> reqHashMapForDebugNativeMethods = new HashMap<Long, Integer>();
	
	/**
	 * Fills both ids with -1.
	 */
	public void sendDebugMessage(int requestType, String message){
		
		sendDebugMessage(requestType, message, -1L, -1L);
		
	}
	
	/**
	 * Picks the category token for requestType, returns early unless that token is enabled, then
	 * hands the prepared message to a background thread that performs the POST.
	 */
	public void sendDebugMessage(final int requestType, String message, final long longId, final long workerSingleThreadId) {

		WebPreferences webPrefs = WebPreferences.getInstance();
	
		// With the global flag off, nothing runs at all, including the extra failure counter for
		// the YT source codes.
		if (webPrefs.getSendDebugLogs()) {
			boolean trace = false;

			switch (requestType){
			
				case DOWNLOAD_FAILED_1:
				case DOWNLOAD_FAILED_2:
				case MEDIA_SCANNER_FAILED:{
					if (requestType == MEDIA_SCANNER_FAILED){
						message = message + "  (" + DebugInfoCollector.getInstance().getScannerInfo() + ")  ";
					}
					
					if (webPrefs.getDebugEventsToTrace().contains(SecureConstants.getInstance().TRACK_DND_EVENTS_DB)){
						trace = true;
					}
				}break;
			
				case YT_SOURCE_URL_FAILED:
				case YT_SOURCE_FAILED_UNKNOWN:{
					if (webPrefs.getDebugEventsToTrace().contains(SecureConstants.getInstance().TRACK_YT_EVENTS_V)){
						// Runs synchronously on the caller's thread before any filtering on trace,
						// and sendRequestFailed checks the send flag and tokens again on its own.
						sendRequestFailed(false);
					}
					
					if (webPrefs.getDebugEventsToTrace().contains(SecureConstants.getInstance().TRACK_YT_EVENTS_DB)){
						trace = true;
					}
					
				}break;
			
				case FAILED_TO_READ_YT_LINK:
				case YT_NEW_API_LINK_FAILED:
				case LOCAL_YT_FAILED:
				case CAPTCHA_DEBUG:
				case DEBUG_429:
				case YT_NEEDED_TAG_NOT_FOUND:
				case UNKNOWN_YT_ERROR_NEW_ALG:{
					if (webPrefs.getDebugEventsToTrace().contains(SecureConstants.getInstance().TRACK_YT_EVENTS_DB)){
						trace = true;
					}
					
				}break;
			
				case ERROR_OPEN_OUTPUT_STREAM_ON_DOWNLAOD_1:	
				case ERROR_OPEN_OUTPUT_STREAM_ON_DOWNLAOD_2:
				case FAILED_TO_ADD_NEWLY_DOWNLOADED_TRACK:	{
					if (webPrefs.getDebugEventsToTrace().contains(SecureConstants.getInstance().TRACK_DND_EVENTS_DB)){
						trace = true;
					}
				
				}break;
			
				case BILLING_ERROR_PURCHASE_LISTENER:
				case BILLING_ERROR_INITIALIZATION:
				case BILLING_ERROR_RETRIEVING_SKU:
				case BILLING_ERROR_GETTING_USER_PURCHASES:
				case BILLING_BAD_LAUNCH_FLOW:
				case BILLING_WRONG_SKU_LIST:
				case BILLING_UPPR_LEVEL_LAUNCH_ERROR:
				case BILLING_ACKNOWLAGE_RESULT:{
					if (webPrefs.getDebugEventsToTrace().contains(SecureConstants.getInstance().TRACK_BILLING_EVENTS)){
						trace = true;
					}
					
				}break;

				case BACKUP_SUCCESS:
				case BACKUP_ERROR:
				case RESTORE_SUCCESS:
				case RESTORE_ERROR:{
					if (webPrefs.getDebugEventsToTrace().contains(SecureConstants.getInstance().TRACK_BACKUP_EVENTS)) {
						trace = true;
					}
				
				}break;
				
				case WEB_SEARCH_DEBUG:{
					if (webPrefs.getDebugEventsToTrace().contains(SecureConstants.getInstance().TRACK_WEB_SEARCH_DB)){
						trace = true;
					}
					
				}break;

				case EXO_PLAYER:
				case EXO_PLAYER_NULL:
				case MUSIC_PLAYBACK:
				case WEB_ADAPTER_INVALID_POS:{
					if (webPrefs.getDebugEventsToTrace().contains(SecureConstants.getInstance().TRACK_PLAYER_PLAYBACK)){
						trace = true;
					}
					
				}break;
				
			}
				
			// Logs whether this event passed the token filter.
			Utils.logForDebug(LOG_TAG, "SEND MESSAGE >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + trace);
			if (!trace) {
				return;
			}
			

			// message may have been reassigned above, so a final copy is needed for the anonymous
			// Runnable to capture it.
			final String messageToSend = message;
			
			// With the 500 ms wait between attempts, 20 attempts spend about 20 × 500 ms = 10
			// seconds retrying before giving up.
			final int maxAttempts = 20;
			
			final Runnable sendTaskRunnable = new Runnable() {
				
				@Override
				public void run() {

					try {
						int attempts = 0;

						// retry opening the connection until it succeeds or the retry limit is reached
						for (; ;) {
							attempts++;
							OutputStream output = null;
							HttpURLConnection connection = null;
		        			
		        			try {
								connection = openConnection(null);
	            			} catch (Exception e) {
	            				// wait needs the monitor of the object it is called on, here the
	            				// Runnable itself; nothing notifies it, so it acts as a 500 ms
	            				// sleep.
	            				synchronized(this){
	            					try {
	            						wait(500);
	            					} catch (Exception e1) {}
								}
	            				if (attempts < maxAttempts){
	            					continue;
	            				}

	            			}
	            			
	            			// Each & in the message becomes _amp_, and the message is then form-encoded.
	            			// For example, "a&b" is sent as message=_a_amp_b_ and "1+1" as
	            			// message=_1%2B1_. A null message throws here, and the outer catch
	            			// drops the event.
	            			String param = "message=_" + URLEncoder.encode(messageToSend.replaceAll("&", "_amp_"), constants.UTF8) + "_&rqst=" + requestType + 
									"&v=" + android.os.Build.VERSION.SDK_INT + "&app_v=5" + "&model=" + android.os.Build.MANUFACTURER + 
									"_" + android.os.Build.MODEL + "&pac=" + RingtoneApplication.getApplicationInstance().getPackageName() +
									"&locale=" + Locale.getDefault().getLanguage();
	            			
		        	        // After URL encoding, the message part is ASCII; the remaining fields
		        	        // are appended as given.
		        	        byte[] postDataBytes = param.getBytes();
		        	        
		        	        // Must be set before getOutputStream, because request headers cannot
		        	        // be changed once the body stream is open.
		        	        connection.setRequestProperty(constants.CONTENT_LENGTH, String.valueOf(postDataBytes.length));
		        	        
		                    try {
		                        output = connection.getOutputStream();
		                        output.write(postDataBytes);
		                        
								// getOutputStream has already connected, so this adds nothing;
								// getResponseCode is what completes the exchange.
								connection.connect();
		                        
				        		int status = connection.getResponseCode();
				        		Log.v(LOG_TAG, " status : "+status);
				        	    
					        	try {
					        		// Closing the response stream releases the connection; for an
					        		// error status getInputStream throws, and that throw is
					        		// ignored.
					        		connection.getInputStream().close();
					        	} catch (Exception e) {}
		                    } catch (Exception e) {
								e.printStackTrace();
				        	} finally {
	        	        		// The finally block runs whether the write succeeded or not, so
	        	        		// the stream and the connection are released on both paths.
	        	        		if (output != null){
	        	        			output.close();
	        	        		}
	        	        		
	        	        		if (connection != null){
    	        					connection.disconnect();
    	        				}
				        	}
					        
							// Only a failure to create the connection causes a retry; once a send
							// has been attempted, the loop ends whatever its result.
							return;
						}
					} catch (Exception e) {
						Utils.printStackTraceOnlyForDebug(e);
	  				} catch (OutOfMemoryError e) {
	  					// Also caught because the body and the URL-encoded copy of a very large
	  					// message are built in memory.
	  					Utils.printStackTraceOnlyForDebug(e);
					}
				}
			};
			
    		try {
  				// If starting the thread throws an Exception, it is retried once after a GC
  				// request; a second failure reaches the caller.
  				new Thread(sendTaskRunnable).start();
    		} catch (Exception e1) {
    			e1.printStackTrace();
    			System.gc();

    			new Thread(sendTaskRunnable).start();
			}
			
		}
	}
	
	/**
	 * Success counter. It is sent when TRACK_YT_EVENTS_V is tracked, or when a China country is
	 * stored and TRACK_CHINA is tracked. Example: newAlgo true with country "xx" gives
	 * "?action=increment_success&app_v=5&pac=<package>NEW&chlcl=xx", with NEW joined directly to
	 * the package value.
	 */
	public void sendRequestCompleted(boolean newAlgo){
		WebPreferences webPrefs = WebPreferences.getInstance();
		
		if (webPrefs.getSendDebugLogs() && (webPrefs.getDebugEventsToTrace().contains(SecureConstants.getInstance().TRACK_YT_EVENTS_V) 
				|| (WebPreferences.getInstance().getChinaCountry() != null && webPrefs.getDebugEventsToTrace().contains(SecureConstants.getInstance().TRACK_CHINA)))){
			try {
				HttpURLConnection connection = openConnection(ACTION_PARAM + "=increment_success" + AMP + APP_VERSION_PARAM + EQ + 5 
						+ AMP + PACKAGE_PARAM + RingtoneApplication.getApplicationInstance().getPackageName()
						+ (newAlgo ? "NEW" : "")
						+ (WebPreferences.getInstance().getChinaCountry() != null ? "&chlcl=" + WebPreferences.getInstance().getChinaCountry() : ""));

				// Sends the GET; the response code is logged, and the body is neither read nor
				// closed.
				connection.connect();
				Log.v(LOG_TAG, " status : "+ connection.getResponseCode());
				connection.disconnect();
			} catch (Exception e) {
				Utils.printStackTraceOnlyForDebug(e);
			}
		}
	}
	
	/**
	 * Mirrors sendRequestCompleted with action increment_failure and the same gating, so it also
	 * blocks the calling thread during the request.
	 */
	public void sendRequestFailed(boolean newAlgo){
		WebPreferences webPrefs = WebPreferences.getInstance();
		
		if (webPrefs.getSendDebugLogs() && (webPrefs.getDebugEventsToTrace().contains(SecureConstants.getInstance().TRACK_YT_EVENTS_V) 
				|| (WebPreferences.getInstance().getChinaCountry() != null && webPrefs.getDebugEventsToTrace().contains(SecureConstants.getInstance().TRACK_CHINA)))){
			try {
				HttpURLConnection connection = openConnection(ACTION_PARAM + "=increment_failure" + AMP + APP_VERSION_PARAM + EQ  + 5  
						+ AMP + PACKAGE_PARAM + RingtoneApplication.getApplicationInstance().getPackageName()
						+ (newAlgo ? "NEW" : "")
						+ (WebPreferences.getInstance().getChinaCountry() != null ? "&chlcl=" + WebPreferences.getInstance().getChinaCountry() : ""));

				connection.connect();
				Log.v(LOG_TAG, " status : "+ connection.getResponseCode());
				connection.disconnect();
			} catch (Exception e) {
				Utils.printStackTraceOnlyForDebug(e);
			}
		}
	}
	
	/**
	 * Gated by TRACK_YT_EVENTS_V alone, with no China route, and adds a status parameter to the
	 * GET.
	 */
	public void sendCaptchaStatus(int status){
		WebPreferences webPrefs = WebPreferences.getInstance();
		
		if (webPrefs.getSendDebugLogs() && webPrefs.getDebugEventsToTrace().contains(SecureConstants.getInstance().TRACK_YT_EVENTS_V)){
			try {
				HttpURLConnection connection = openConnection(ACTION_PARAM + "=captcha_status" + AMP + APP_VERSION_PARAM + EQ + 5 
						+ AMP + PACKAGE_PARAM + RingtoneApplication.getApplicationInstance().getPackageName()
						+ AMP + "status" + EQ + status);

				connection.connect();
				Log.v(LOG_TAG, " status : "+ connection.getResponseCode());
				connection.disconnect();
			} catch (Exception e) {
				Utils.printStackTraceOnlyForDebug(e);
			}
		}
	}
	
	
	/**
	 * Default form used by every caller except the advertiser message sender.
	 */
	private HttpURLConnection openConnection(String paramsSet) throws Exception {
		return openConnection(paramsSet, false);
	}
	
	/**
	 * Builds the URL as _DEBUG_SERVER plus paramsSet and configures the connection without any
	 * network I/O. Examples: null gives a POST with a body and no query; "?action=x" gives a GET
	 * with no body; "?action=x" with optOutParameters true gives a POST carrying both the query
	 * and a body.
	 */
	private HttpURLConnection openConnection(String paramsSet, boolean optOutParameters) throws Exception {
		Utils.logForDebug(LOG_TAG, ">>>>>>> " + SecureConstants.getInstance()._DEBUG_SERVER);
		String requestUrl = SecureConstants.getInstance()._DEBUG_SERVER + (paramsSet == null ? "" : paramsSet);

		Utils.logForDebug(LOG_TAG, "<><>< " + requestUrl);
        URL url = new URL(requestUrl);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        
        // Both the read and connect timeouts are 50 000 ms (50 seconds), so a blocking caller can
        // wait that long per phase.
        connection.setReadTimeout(50000);
        connection.setConnectTimeout(50000);
        connection.setRequestMethod((paramsSet != null && !optOutParameters) ? constants.GET : constants.POST);
        // The form-encoded content type is set on GET requests as well.
        connection.setRequestProperty(constants.CONTENT_TYPE, constants.URL_ENCODED);
        
        connection.setDoInput(true);
        // A null paramsSet, or optOutParameters set, enables a request body.
        connection.setDoOutput(paramsSet == null || optOutParameters);
        
        return connection;
	}
	
	/**
	 * Search statistics counter with the server index, result and language. It uses
	 * TRACK_WEB_SEARCH_STATISTIC or the China route, and runs on the calling thread.
	 */
	public void sendSearchRequestStatus(int serverIndex, int result){
		WebPreferences webPrefs = WebPreferences.getInstance();
		
		if (webPrefs.getSendDebugLogs() && (webPrefs.getDebugEventsToTrace().contains(SecureConstants.getInstance().TRACK_WEB_SEARCH_STATISTIC) 
				|| (WebPreferences.getInstance().getChinaCountry() != null && webPrefs.getDebugEventsToTrace().contains(SecureConstants.getInstance().TRACK_CHINA)))){
			try {
				HttpURLConnection connection = openConnection(ACTION_PARAM + "=tracks_completed" + AMP + APP_VERSION_PARAM + EQ  + 5 
						+ AMP + PACKAGE_PARAM + RingtoneApplication.getApplicationInstance().getPackageName()
						+ AMP + "server" + EQ + serverIndex
						+ AMP + "result" + EQ + result
						+ AMP + "locale" + EQ + Locale.getDefault().getLanguage()
						+ (WebPreferences.getInstance().getChinaCountry() != null ? "&chlcl=" + WebPreferences.getInstance().getChinaCountry() : ""));

				connection.connect();
				Log.v(LOG_TAG, " status : "+ connection.getResponseCode());
				connection.disconnect();
			} catch (Exception e) {
				Utils.printStackTraceOnlyForDebug(e);
			}
		}
	}
	
	/**
	 * Advertiser statistics: a new thread sends one GET with the banner, advertiser and status
	 * values inserted as given. Nothing is sent unless TRACK_ADVERTISER_STATISTIC is tracked.
	 */
	public void sendAdvertisingMessage(final int bannerType, final String advertiserName, final int status, final int showFullBannerStatus){
		WebPreferences webPrefs = WebPreferences.getInstance();
		
		if (webPrefs.getSendDebugLogs() && webPrefs.getDebugEventsToTrace().contains(SecureConstants.getInstance().TRACK_ADVERTISER_STATISTIC)){
			new Thread(new Runnable() {
				
				@Override
				public void run() {

					try {
						HttpURLConnection connection = openConnection(ACTION_PARAM + "=advertiser_work" + AMP + APP_VERSION_PARAM + EQ  + 5 
								+ AMP + PACKAGE_PARAM + RingtoneApplication.getApplicationInstance().getPackageName() 
								+ AMP + "advID" + EQ  + advertiserName
								+ AMP + "status" + EQ  + status
								+ AMP + "fb" + EQ  + showFullBannerStatus
								+ AMP + "banner" + EQ  + bannerType);
						
						connection.connect();
						Log.v(LOG_TAG, " status : "+ connection.getResponseCode());
						connection.disconnect();
					} catch (Exception e) {
						Utils.printStackTraceOnlyForDebug(e);
					}
					
				}
				
			}).start();
		}
	}
	
	/**
	 * Advertiser free-text variant that uses openConnection's opt-out form, giving a POST with the
	 * query string plus a body.
	 */
	public void sendAdvertisingMessage(final String message){
		WebPreferences webPrefs = WebPreferences.getInstance();
		
		if (webPrefs.getSendDebugLogs() && webPrefs.getDebugEventsToTrace().contains(SecureConstants.getInstance().TRACK_ADVERTISER_STATISTIC)){
			new Thread(new Runnable() {
				
				@Override
				public void run() {

					try {
						HttpURLConnection connection = openConnection(ACTION_PARAM + "=advertiser_work" + AMP + APP_VERSION_PARAM + EQ  + 5 
								+ AMP + PACKAGE_PARAM  + RingtoneApplication.getApplicationInstance().getPackageName() 
								+ AMP + "lh" + EQ  + Locale.getDefault().getLanguage(), true);
						
				        // The body is "message=_" followed by the message as given; unlike
				        // sendDebugMessage, it neither replaces & nor URL-encodes the text.
				        byte[] postDataBytes = ("message=_" + message).getBytes();

				        connection.setRequestProperty(constants.CONTENT_LENGTH, String.valueOf(postDataBytes.length));

				        OutputStream output = null;
				        try {
				        	output = connection.getOutputStream();
				            output.write(postDataBytes);

							// As in sendDebugMessage, getOutputStream has already connected and
							// getResponseCode completes the request.
							connection.connect();
				            
				        	int status = connection.getResponseCode();
				        		
				        	Log.v(LOG_TAG, " status : "+status);
				            
		                    try {
				        		connection.getInputStream().close();
				        	} catch (Exception e) {}
				        } catch (Exception e) {
							e.printStackTrace();
			        	} finally {
			        		// Runs whether the exchange succeeded or not, so the body stream is
			        		// closed and the connection released on every path after the
			        		// connection is opened.
			        		if (output != null){
			        			output.close();
			        		}
			        		
			        		if (connection != null){
	        					connection.disconnect();
	        				}
			        	}
					} catch (Exception e) {
						Utils.printStackTraceOnlyForDebug(e);
					}
					
				}
				
			}).start();
		}
	}
}
