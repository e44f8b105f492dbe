/*
 * Connects the app's screens to its REST backend. Each public method builds a relative or absolute
 * URL, picks an HTTP verb and a type string, and passes them to restCall. When online, restCall
 * starts a CallWebServiceTask, which fills a RestClient off the main thread with the saved
 * credentials, device headers and parameters. When that task finishes, onPostExecute matches the
 * type and casts the supplied Context to the screen that asked, then calls its *Completed method
 * with the response body. When offline, restCall shows a toast and calls the screen's *Failed
 * method at once, so the type string ties each caller, this class and the receiving screen
 * together. Two helpers check the local database for stored restaurants or locations in a country.
 */
package com.valvivia.restaurantguide.Logic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.valvivia.restaurantguide.AddPhotoDescriptionActivity;
import com.valvivia.restaurantguide.AddPhotoSearchResultsActivity;
import com.valvivia.restaurantguide.AdvancedSearchActivity;
import com.valvivia.restaurantguide.HomeActivity;
import com.valvivia.restaurantguide.LostPasswordActivity;
import com.valvivia.restaurantguide.MainActivity;
import com.valvivia.restaurantguide.MyApplication;
import com.valvivia.restaurantguide.MyFavouritesActivity;
import com.valvivia.restaurantguide.MyPasswordChangeActivity;
import com.valvivia.restaurantguide.MyProfileActivity;
import com.valvivia.restaurantguide.MyReservationsActivity;
import com.valvivia.restaurantguide.MyReviewsActivity;
import com.valvivia.restaurantguide.PromotionLocationsActivity;
import com.valvivia.restaurantguide.PromotionsActivity;
import com.valvivia.restaurantguide.R;
import com.valvivia.restaurantguide.RegisterActivity;
import com.valvivia.restaurantguide.ReservationActivity;
import com.valvivia.restaurantguide.ReservationMakeActivity;
import com.valvivia.restaurantguide.RestaurantDetailsActivity;
import com.valvivia.restaurantguide.RestaurantLocationsActivity;
import com.valvivia.restaurantguide.RestaurantReviewsActivity;
import com.valvivia.restaurantguide.RestaurantWriteReviewActivity;
import com.valvivia.restaurantguide.RestaurantsListActivity;
import com.valvivia.restaurantguide.ReviewActivity;
import com.valvivia.restaurantguide.SearchActivity;
import com.valvivia.restaurantguide.SignInActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;

public class DataServices {
    
    private static Activity t_activity;
	private static Context t_applicationContext;
	private static String t_country;
	private static String t_result;
	
	private Thread syncThread;
	
	/**
	 * Returns true only when an active network exists and is both available and connected. With no
	 * active network, for example in airplane mode, getActiveNetworkInfo returns null, so the
	 * method logs and returns false and restCall takes its offline path.
	 */
	private boolean checkInternetConnection(Context applicationContext) {
	    ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // The null test comes first so that the && short-circuit never reaches the two later calls
	    // on a missing network info.
	    if (cm.getActiveNetworkInfo() != null 
	        && cm.getActiveNetworkInfo().isAvailable()
	        && cm.getActiveNetworkInfo().isConnected()) {
	        return true;
	    } else {
	        Log.i("Error", "Internet Connection Not Present");
	        return false;
	    }
	}
	
	/**
	 * Carries one request. restCall fills the public and protected fields before execute.
	 * doInBackground ignores its varargs and reads requestUrl, and onPostExecute reads type,
	 * applicationContext and codeGroup to route the result. As an inner class it can call the
	 * enclosing restCall to report a failure. The private fields carry the status, headers and
	 * failure flag from the background run to onPostExecute.
	 */
	public class CallWebServiceTask extends AsyncTask<String, Integer, String> {
		public String requestUrl;
		public String method;
		/**
		 * Routing key: either a bare operation name, or an operation name followed by '-' and a
		 * screen name, as the public methods below build it.
		 */
		public String type;
		/**
		 * Set inside getWebServiceResponse from the Context; supplies the authorization token when
		 * one is held.
		 */
		public MyApplication appState; 
	    /**
	     * The screen that made the call. onPostExecute casts it to the concrete activity selected
	     * by type, so it has to be that activity and not the application context.
	     */
	    protected Context applicationContext;
	    /**
	     * Receives the loadCodeGroup outcome; every other public method passes null here.
	     */
	    protected CodeGroup codeGroup;
	    /**
	     * Copied into the RestClient key by key; null means no parameters.
	     */
	    public HashMap<String, Object> parameters;
	    public String contentType;
	    private Header[] responseHeader;
	    private HashMap<String, String> responseHeaderMap;
	    private int statusCode;
	    /**
	     * Set when RestClient.Execute throws; onPostExecute then reports the request as failed
	     * instead of dispatching a result.
	     */
	    private boolean failed;

	    /**
	     * Runs on the background thread and returns the response body. It builds a RestClient for
	     * the full URL with the login email and password saved in the Preferences file. It then
	     * adds the device headers, the optional token, the content type and the parameters, and
	     * executes with the chosen verb. The status code and a name-to-value header map are left
	     * in fields for onPostExecute.
	     */
	    protected String getWebServiceResponse(String requestUrl) {
	    	responseHeader = null;

            // The application object must be a MyApplication, or this cast throws on the
            // background thread.
            appState = ((MyApplication)applicationContext.getApplicationContext());
            
            if (contentType==null) 
            	contentType = "application/json";
            
	    	// A key missing from the preferences yields null, and that null is passed on to
	    	// RestClient unchanged.
	    	SharedPreferences settings = applicationContext.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
	    	String loginEmail = settings.getString("loginEmail", null);
	    	String loginPassword = settings.getString("loginPassword", null);
	        String DeviceId = settings.getString("DeviceId", null);
	        String DeviceType = settings.getString("DeviceType", null);
	        String DeviceResolution = settings.getString("DeviceResolution", null);
	        String DeviceOS = settings.getString("DeviceOS", null);

	        RestClient client = new RestClient(requestUrl, loginEmail, loginPassword);
	    	
	    	// The device headers are added to every request, even when their stored values are
	    	// null.
	    	client.AddHeader("DeviceId", DeviceId);
	    	client.AddHeader("DeviceType", DeviceType);
	    	client.AddHeader("DeviceResolution", DeviceResolution);
	    	client.AddHeader("DeviceOS", DeviceOS);
	    	
	    	// The token header is added only when the application holds a token, so requests made
	    	// before one exists go out without it.
	    	if (appState.getAuthorizationToken()!=null) {
	    		client.AddHeader("AuthorizationToken", appState.getAuthorizationToken());
	    	}
	    	
	    	client.AddHeader("Content-Type", contentType);
	    	
	    	// Each entry reaches RestClient unchanged, including non-string values such as the
	    	// Bitmap and nested map from addUserPhoto or the Boolean from makeVote.
	    	if (parameters!=null) {
	            for (String key :parameters.keySet()) {
	    	    	client.AddParam(key, parameters.get(key));
	            }
	    	}

	    	// The verb is compared by identity with string literals. Every caller in this class
	    	// passes one of these four literals, and Java interns literals, so exactly one branch
	    	// runs. An exception from Execute is printed and recorded in failed instead of being
	    	// thrown, so the getters below still run.
	    	if (method=="GET") {
	    		try {
	    			client.Execute(RequestMethod.GET);
	            } catch (Exception e) {
	    	         e.printStackTrace();
	    	         failed = true;
	            }
	    	}
	    	
	    	if (method=="POST") {
                try {
                	client.Execute(RequestMethod.POST);
                } catch (Exception e) {
	    	         e.printStackTrace();
	    	         failed = true;
                }
	    	}

	    	if (method=="DELETE") {
                try {
                	client.Execute(RequestMethod.DELETE);
                } catch (Exception e) {
	    	         e.printStackTrace();
	    	         failed = true;
                }
	    	}
	    	
	    	if (method=="PUT") {
                try {
                	client.Execute(RequestMethod.PUT);
                } catch (Exception e) {
	    	         e.printStackTrace();
	    	         failed = true;
                }
	    	}
	    	
	    	// These getters run after every branch, including a failed one, and whatever the
	    	// client holds then becomes the result.
	    	String responseString = client.getResponse();
	    	responseHeader = client.getResponseHeader();
	    	statusCode = client.getResponseCode();
	    	// A new map is built on each call, so onPostExecute never passes null to a screen; the
	    	// map is only empty when no headers came back.
	    	responseHeaderMap = new HashMap<String, String>();
	    	
	    	if (responseHeader != null) {
                try {
            		// If a header name repeats, put keeps the later value. An exception while
            		// copying is printed and leaves the map holding the entries copied so far.
            		for (int i=0; i < responseHeader.length; i++) {
				    	responseHeaderMap.put(responseHeader[i].getName(), responseHeader[i].getValue());
	    	        }
                } catch (Exception e) { 
                     e.printStackTrace(); 
                } 
	    	}
	    	
	    	return responseString;
	    }
	    
        @Override
        protected void onPreExecute() {
	    }

	    /**
	     * Ignores params and uses the requestUrl field that restCall set.
	     */
	    @Override
	    protected String doInBackground(String... params) {
	         return getWebServiceResponse(requestUrl);
	    } 
	    
	    // The request type may carry the calling activity after a '-', which selects the callback target
	    @Override
        protected void onPostExecute(String result) {
        	
        	// A request that failed on the network is reported like one made offline.
        	if (failed) {
        		// A null URL makes restCall skip the connectivity check and go straight to the
        		// toast and the *Failed branch for this type; the failed response itself is
        		// dropped.
        		restCall(null, parameters, method, type, applicationContext, codeGroup, contentType);
        		return;
        	}

        	// Bare types are compared by identity with a literal. They match because the public
        	// methods pass the same literal, which Java interns, so a type has to arrive as that
        	// literal and not as a string built at run time.
        	if (type == "addUserPhoto") {
        		((AddPhotoDescriptionActivity)applicationContext).addUserPhotoCompleted(result);
        	}
        	
            // Suffixed types are matched by prefix. For getMyProfile-Home the length 17 exceeds
            // 12, substring(0, 12) is getMyProfile, and substring(13) skips the '-' at index 12 to
            // give Home. A bare getMyProfile has length 12 and matches nothing here.
            if (type.length() > 12 
            	   && type.substring(0, 12).equals("getMyProfile")) {
                   if (type.substring(13).equals("Home")) {
                       ((HomeActivity)applicationContext).getMyProfileCompleted(result);
                   }
                   if (type.substring(13).equals("MyProfile")) {
                	   ((MyProfileActivity)applicationContext).getMyProfileCompleted(result);
                   }
                   if (type.substring(13).equals("SignIn")) {
                	   ((SignInActivity)applicationContext).getMyProfileCompleted(result);
                   }
                   if (type.substring(13).equals("Main")) ((MainActivity)applicationContext).getMyProfileCompleted(result);
            }

            // getCountries carries no suffix, so instanceof tells the screens apart: MainActivity
            // if the context is one, otherwise the context is cast to HomeActivity.
            if (type == "getCountries") {
                if (applicationContext instanceof MainActivity) ((MainActivity)applicationContext).getCountriesCompleted(result);
                else ((HomeActivity)applicationContext).getCountriesCompleted(result);
            }

            // This follows the same instanceof pattern, with RestaurantsListActivity tested first
            // and HomeActivity as the fallback cast.
            if (type == "getLocationsForRegion") {
                if (applicationContext instanceof RestaurantsListActivity) ((RestaurantsListActivity)applicationContext).getLocationsForRegionCompleted(result);
                else ((HomeActivity)applicationContext).getLocationsForRegionCompleted(result);
            }
            
        	if (type == "getProfileAvatar") {
        		((MyProfileActivity)applicationContext).getProfileAvatarCompleted(result);
        	}
        	
            // saveProfile is 11 characters, so the suffix starts at index 12;
            // saveProfile-ReservationMake yields ReservationMake.
            if (type.length() > 11 
                 && type.substring(0, 11).equals("saveProfile")) {
                 if (type.substring(12).equals("MyProfile")) {
                     ((MyProfileActivity)applicationContext).saveProfileCompleted(result);
                 }
                 if (type.substring(12).equals("ReservationMake")) {
                      ((ReservationMakeActivity)applicationContext).saveProfileCompleted(result);
                 }
            }
            
            if (type == "registerProfile") {
                ((RegisterActivity)applicationContext).registerProfileCompleted(result);
          }

            if (type == "changePassword") {
                ((MyPasswordChangeActivity)applicationContext).changePasswordCompleted(result);
            }

            if (type == "retrievePassword") {
                   ((LostPasswordActivity)applicationContext).retrievePasswordCompleted(result);
           }

        	if (type == "trackRestaurantViews") {
                   ((RestaurantDetailsActivity)applicationContext).trackRestaurantViewsCompleted(result);
           }

        	if (type == "getUserReservations") {
        		((MyReservationsActivity)applicationContext).getUserReservationsCompleted(result);
        	}
        	
            // getReservation is 14 characters, and its suffix is a full activity class name such
            // as ReservationMakeActivity. getReservableTimes differs from it at index 10 ('b'
            // against 't'), so it never enters this branch.
            if (type.length() > 14 
                 && type.substring(0, 14).equals("getReservation")) {
                 if (type.substring(15).equals("ReservationActivity")) {
                     ((ReservationActivity)applicationContext).getReservationCompleted(result);
                 }
                 if (type.substring(15).equals("ReservationMakeActivity")) {
                      ((ReservationMakeActivity)applicationContext).getReservationCompleted(result);
                 }
         }

        	if (type == "getPromocodeLocationsInCountry") {
        		((PromotionLocationsActivity)applicationContext).getPromocodeLocationsInCountryCompleted(result);
        	}

        	// The prefix is 33 characters long, so a suffix such as PromotionLocations starts at
        	// index 34.
        	if (type.length() > 33 
                && type.substring(0, 33).equals("getPromocodeRestaurantsInLocation")) {
                if (type.substring(34).equals("PromotionLocations")) {
                    ((PromotionLocationsActivity)applicationContext).getPromocodeRestaurantsInLocationCompleted(result);
                }
                if (type.substring(34).equals("Promotions")) {
                     ((PromotionsActivity)applicationContext).getPromocodeRestaurantsInLocationCompleted(result);
                }
            }
        	
	    	if (type == "cancelReservation") {
               ((ReservationActivity)applicationContext).cancelReservationCompleted(result);
        	}

	    	if (type == "getUserFavorites") {
	    		((MyFavouritesActivity)applicationContext).getUserFavoritesCompleted(result);
	    	}

	    	if (type == "getFavorite") {
	    		((RestaurantDetailsActivity)applicationContext).getFavoriteCompleted(result);
	    	}

	    	// createFavorite and deleteFavorite are both 14 characters, and both are routed to
	    	// MyFavouritesActivity or RestaurantDetailsActivity.
	    	if (type.length() > 14 
                   && type.substring(0, 14).equals("createFavorite")) {
                   if (type.substring(15).equals("MyFavourites")) {
                       ((MyFavouritesActivity)applicationContext).createFavoriteCompleted(result);
                   }
                   if (type.substring(15).equals("RestaurantDetails")) {
                        ((RestaurantDetailsActivity)applicationContext).createFavoriteCompleted(result);
                   }
               }

	    	if (type.length() > 14 
                   && type.substring(0, 14).equals("deleteFavorite")) {
                   if (type.substring(15).equals("MyFavourites")) {
                       ((MyFavouritesActivity)applicationContext).deleteFavoriteCompleted(result);
                   }
                   if (type.substring(15).equals("RestaurantDetails")) {
               	       ((RestaurantDetailsActivity)applicationContext).deleteFavoriteCompleted(result);
                   }
               }

        	if (type == "getReview") {
               ((ReviewActivity)applicationContext).getReviewCompleted(result);
        	}

        	if (type == "getRestaurantReviews") {
                ((RestaurantReviewsActivity)applicationContext).getRestaurantReviewsCompleted(result);
                }

        	// getUserReviews is 14 characters; getUserReviews-MyReviews yields MyReviews from
        	// index 15.
        	if (type.length() > 14 
                  && type.substring(0, 14).equals("getUserReviews")) {
                  if (type.substring(15).equals("RestaurantWriteReview")) {
                      ((RestaurantWriteReviewActivity)applicationContext).getUserReviewsCompleted(result);
                  }
                  if (type.substring(15).equals("MyReviews")) {
                      ((MyReviewsActivity)applicationContext).getUserReviewsCompleted(result);
                  }
             }
        	
        	if (type == "createRestaurantReview") {
                ((RestaurantWriteReviewActivity)applicationContext).createRestaurantReviewCompleted(result);
            }

        	if (type == "makeVote") {
                ((RestaurantDetailsActivity)applicationContext).makeVoteCompleted(result);
       	    }

            // loadRestaurantDetails is 21 characters, so the prefix test uses substring(0, 21) and
            // the suffix starts at 22. The length test requires more than 22 characters, so the
            // suffix has to be at least two characters long.
            if (type.length() > 22 
                 && type.substring(0, 21).equals("loadRestaurantDetails")) {
                 if (type.substring(22).equals("RestaurantDetails")) {
                     ((RestaurantDetailsActivity)applicationContext).loadRestaurantDetailsCompleted(result);
                 }
                 if (type.substring(22).equals("Reservation")) {
                      ((ReservationActivity)applicationContext).loadRestaurantDetailsCompleted(result);
                 }
            }
    	
            // getLocationsForRegion also begins with getLocation and is longer than 11. Its
            // substring(12) is ForRegion, which matches neither suffix, so only its own identity
            // branch above handles it.
            if (type.length() > 11 
                && type.substring(0, 11).equals("getLocation")) {
                if (type.substring(12).equals("Main")) {
                    ((MainActivity)applicationContext).getLocationCompleted(result);
                }
                else
                if (type.substring(12).equals("Search")) {
                      ((SearchActivity)applicationContext).getLocationCompleted(result);
                }
            }
        	
            // The else-if chain stops at the first matching screen name, so at most one callback
            // runs.
            if (type.length() > 21 
                && type.substring(0, 21).equals("searchLocationsByName")) {
                if (type.substring(22).equals("Home")) {
                    ((HomeActivity)applicationContext).searchLocationsByNameCompleted(result);
                }
                else
                if (type.substring(22).equals("RestaurantLocations")) {
                      ((RestaurantLocationsActivity)applicationContext).searchLocationsByNameCompleted(result);
                }
                else
                if (type.substring(22).equals("AdvancedSearch")) {
                    ((AdvancedSearchActivity)applicationContext).searchLocationsByNameCompleted(result);
              }
            }
        	
        	if (type == "searchRestaurantsBasic") {
              ((HomeActivity)applicationContext).searchRestaurantsBasicCompleted(result);
        	}

            // searchRestaurantsByCriteria is 27 characters;
            // searchRestaurantsByCriteria-RestaurantList yields RestaurantList after the '-' at
            // index 27.
            if (type.length() > 27 
                 && type.substring(0, 27).equals("searchRestaurantsByCriteria")) {
                 if (type.substring(28).equals("Home")) {
                     ((HomeActivity)applicationContext).searchRestaurantsByCriteriaCompleted(result);
                 }
                 else
                 if (type.substring(28).equals("RestaurantList")) {
                       ((RestaurantsListActivity)applicationContext).searchRestaurantsByCriteriaCompleted(result);
                 }
                 else
                 if (type.substring(28).equals("AddPhotoSearchResults")) {
                      ((AddPhotoSearchResultsActivity)applicationContext).searchRestaurantsByCriteriaCompleted(result);
                }
                else
                if (type.substring(28).equals("Main")) {
                    ((MainActivity)applicationContext).searchRestaurantsByCriteriaCompleted(result);
                }
              }

            // This type shares only its first 19 characters, searchRestaurantsBy, with the prefix
            // above, so the identity test here is the only branch that handles it.
            if (type == "searchRestaurantsByAdvancedSearchCriteria") {
                ((RestaurantsListActivity)applicationContext).searchRestaurantsByAdvancedSearchCriteriaCompleted(result);
            }

            if (type == "searchRestaurantsByLocation") {
                ((RestaurantsListActivity)applicationContext).searchRestaurantsByLocationCompleted(result);
            }

        	if (type == "searchRestaurantsByCoordinates") {
                ((RestaurantsListActivity)applicationContext).searchRestaurantsByLocationCompleted(result);
        	}
        	
        	if (type == "getReservableTimes") {
        		((ReservationMakeActivity)applicationContext).getReservableTimesCompleted(result);
        	}
    	
        	if (type == "loadApplicationToken") {
        		((MainActivity)applicationContext).loadApplicationTokenCompleted(result);
        	}
        	
            // The result goes to the CodeGroup object given to loadCodeGroup and not to a screen;
            // the context was still used for preferences during the request.
            if (type == "loadCodeGroup") {
            	codeGroup.loadCodeGroupCompleted(result);
            }
        	
            // Besides the body, the screen receives the response headers as a name-to-value map.
            if (type == "validatePromoCode") {
                ((ReservationMakeActivity)applicationContext).validatePromoCodeCompleted(result, responseHeaderMap);
            }

        	// makeReservation also receives the HTTP status code read from the client, along with
        	// the header map.
        	if (type == "makeReservation") {
                ((ReservationMakeActivity)applicationContext).makeReservationCompleted(result, responseHeaderMap, statusCode);
        	}
        	
        	if (type == "getConciergeAvailabilityForRestaurant") {
                ((ReservationMakeActivity)applicationContext).getConciergeAvailabilityForRestaurantCompleted(result);
            }
        	
        }
    }

	/**
	 * Single entry point for every request. Online, it starts a task whose onPostExecute
	 * dispatches on type. Offline, or with a null requestUrl (a task whose request failed on the
	 * network), it shows a toast and calls the matching *Failed method directly.
	 */
	private void restCall(String requestUrl, HashMap<String, Object> parameters, String method, String type, Context applicationContext, CodeGroup codeGroup, String contentType){

		// The URL is tested first, so a null URL from a failed task never reaches the connectivity
		// check or the substring below.
		if (requestUrl != null && checkInternetConnection(applicationContext)) {

	        // A new task is made for each call, because an AsyncTask instance can be executed only
	        // once.
	        CallWebServiceTask task = new CallWebServiceTask();
	        // A URL that already starts with http is used as given. Any other URL is treated as
	        // relative and gets the urlBase string resource prepended, so locations/top becomes
	        // that base followed by locations/top. substring(0, 4) needs at least four characters.
	        if (requestUrl.substring(0,4).compareTo("http")==0) {
	        	task.requestUrl = requestUrl;
	        }
	        else {
	        	task.requestUrl = applicationContext.getString(R.string.urlBase) + requestUrl;
	        }
			task.parameters = parameters;
	        task.method = method;
			task.applicationContext = applicationContext;
			task.codeGroup = codeGroup;
	        task.type = type;
	        // The content type defaults to JSON. addUserPhoto is always sent as multipart/mixed,
	        // whatever the caller passed.
	        task.contentType = (contentType==null) ? "application/json" : contentType;
	        if (type=="addUserPhoto") task.contentType = "multipart/mixed";
	        // Must be called on the main thread; the result later returns there in onPostExecute.
	        task.execute();
		}
		else {
			
			// No (further) request is made. The *Failed callback runs synchronously on the calling
			// thread, right after the toast. A type with no branch below gets only the toast.
			Toast.makeText(applicationContext, "No internet connection", Toast.LENGTH_LONG).show();

	        // Uses the same prefix-and-suffix matching as onPostExecute, but each branch calls the
	        // screen's *Failed method with no arguments.
	        if (type.length() > 12 
	               && type.substring(0, 12).equals("getMyProfile")) {
	               if (type.substring(13).equals("Home")) {
	                   ((HomeActivity)applicationContext).getMyProfileFailed();
	               }
	               if (type.substring(13).equals("MyProfile")) {
	            	   ((MyProfileActivity)applicationContext).getMyProfileFailed();
	               }
	               if (type.substring(13).equals("SignIn")) {
	            	   ((SignInActivity)applicationContext).getMyProfileFailed();
	               }
	               if (type.substring(13).equals("Main")) ((MainActivity)applicationContext).getMyProfileFailed();
	        }

	    	if (type == "addUserPhoto") {
        		((AddPhotoDescriptionActivity)applicationContext).addUserPhotoFailed();
        	}
	    	
            // As in onPostExecute, instanceof picks MainActivity and otherwise casts the context
            // to HomeActivity.
            if (type == "getCountries") {
                if (applicationContext instanceof MainActivity) ((MainActivity)applicationContext).getCountriesFailed();
                else ((HomeActivity)applicationContext).getCountriesFailed();
            }

        	if (type == "getProfileAvatar") {
        		((MyProfileActivity)applicationContext).getProfileAvatarFailed();
        	}
        	
            if (type.length() > 11 
                    && type.substring(0, 11).equals("saveProfile")) {
                    if (type.substring(12).equals("MyProfile")) {
                        ((MyProfileActivity)applicationContext).saveProfileFailed();
                    }
                    if (type.substring(12).equals("ReservationMake")) {
                         ((ReservationMakeActivity)applicationContext).saveProfileFailed();
                    }
               }

            if (type == "registerProfile") {
                ((RegisterActivity)applicationContext).registerProfileFailed();
          }

            if (type == "changePassword") {
                ((MyPasswordChangeActivity)applicationContext).changePasswordFailed();
            }
            
            if (type == "retrievePassword") {
                ((LostPasswordActivity)applicationContext).retrievePasswordFailed();
            }
            
        	if (type == "trackRestaurantViews") {
                ((RestaurantDetailsActivity)applicationContext).trackRestaurantViewsFailed();
        	}
        	
        	if (type == "getUserReservations") {
               ((MyReservationsActivity)applicationContext).getUserReservationsFailed();
        	}
        	
            // RestaurantsListActivity is tested first and HomeActivity is the fallback, matching
            // the success path.
            if (type=="getLocationsForRegion") {
                if (applicationContext instanceof RestaurantsListActivity) ((RestaurantsListActivity)applicationContext).getLocationsForRegionFailed();
                else ((HomeActivity)applicationContext).getLocationsForRegionFailed();
            }

            if (type.length() > 14 
                   && type.substring(0, 14).equals("getReservation")) {
                   if (type.substring(15).equals("ReservationActivity")) {
                       ((ReservationActivity)applicationContext).getReservationFailed();
                   }
                   if (type.substring(15).equals("ReservationMakeActivity")) {
                        ((ReservationMakeActivity)applicationContext).getReservationFailed();
                   }
             }

        	if (type == "getPromocodeLocationsInCountry") {
        		((PromotionLocationsActivity)applicationContext).getPromocodeLocationsInCountryFailed();
        	}

        	if (type.length() > 33 
                && type.substring(0, 33).equals("getPromocodeRestaurantsInLocation")) {
                if (type.substring(34).equals("PromotionLocations")) {
                    ((PromotionLocationsActivity)applicationContext).getPromocodeRestaurantsInLocationFailed();
                }
                if (type.substring(34).equals("Promotions")) {
                     ((PromotionsActivity)applicationContext).getPromocodeRestaurantsInLocationFailed();
                }
            }
        	
        	if (type == "cancelReservation") {
               ((ReservationActivity)applicationContext).cancelReservationFailed();
        	}

        	if (type == "getUserFavorites") {
        		((MyFavouritesActivity)applicationContext).getUserFavoritesFailed();
        	}

        	if (type == "getFavorite") {
        		((RestaurantDetailsActivity)applicationContext).getFavoriteFailed();
        	}

            if (type.length() > 14 
                   && type.substring(0, 14).equals("createFavorite")) {
                   if (type.substring(15).equals("MyFavourites")) {
                       ((MyFavouritesActivity)applicationContext).createFavoriteFailed();
                   }
                   if (type.substring(15).equals("RestaurantDetails")) {
                        ((RestaurantDetailsActivity)applicationContext).createFavoriteFailed();
                   }
               }

            if (type.length() > 14 
                   && type.substring(0, 14).equals("deleteFavorite")) {
                   if (type.substring(15).equals("MyFavourites")) {
                       ((MyFavouritesActivity)applicationContext).deleteFavoriteFailed();
                   }
                   if (type.substring(15).equals("RestaurantDetails")) {
               	       ((RestaurantDetailsActivity)applicationContext).deleteFavoriteFailed();
                   }
               }

        	if (type == "getReview") {
               ((ReviewActivity)applicationContext).getReviewFailed();
        	}

       	    if (type == "getRestaurantReviews") {
                ((RestaurantReviewsActivity)applicationContext).getRestaurantReviewsFailed();
                }
       	    
            if (type.length() > 14 
                   && type.substring(0, 14).equals("getUserReviews")) {
                   if (type.substring(15).equals("RestaurantWriteReview")) {
                       ((RestaurantWriteReviewActivity)applicationContext).getUserReviewsFailed();
                  }
                   if (type.substring(15).equals("MyReviews")) {
                       ((MyReviewsActivity)applicationContext).getUserReviewsFailed();
                   }
            }

            if (type == "createRestaurantReview") {
                ((RestaurantWriteReviewActivity)applicationContext).createRestaurantReviewFailed();
            }

            if (type == "makeVote") {
               ((RestaurantDetailsActivity)applicationContext).makeVoteFailed();
            }

           if (type.length() > 22 
                   && type.substring(0, 21).equals("loadRestaurantDetails")) {
                   if (type.substring(22).equals("RestaurantDetails")) {
                       ((RestaurantDetailsActivity)applicationContext).loadRestaurantDetailsFailed();
                   }
                   if (type.substring(22).equals("Reservation")) {
                        ((ReservationActivity)applicationContext).loadRestaurantDetailsFailed();
                   }
           }

           // Here too the suffix test keeps getLocationsForRegion, whose substring(12) is
           // ForRegion, out of this branch.
           if (type.length() > 11 && type.substring(0, 11).equals("getLocation")) {
               if (type.substring(12).equals("Main")) {
                   ((MainActivity)applicationContext).getLocationFailed();
               }
               else if (type.substring(12).equals("Search")) {
                     ((SearchActivity)applicationContext).getLocationFailed();
               }
           }

           if (type.length() > 21 && type.substring(0, 21).equals("searchLocationsByName")) {
               if (type.substring(22).equals("Home")) {
                   ((HomeActivity)applicationContext).searchLocationsByNameFailed();
               }
               else if (type.substring(22).equals("RestaurantLocations")) {
            	   ((RestaurantLocationsActivity)applicationContext).searchLocationsByNameFailed();
               }
               else if (type.substring(22).equals("AdvancedSearch")) {
                    ((AdvancedSearchActivity)applicationContext).searchLocationsByNameFailed();
               }
           }
           
           if (type == "searchRestaurantsBasic") {
                ((HomeActivity)applicationContext).searchRestaurantsBasicFailed();
           }
        	
        	if (type.length() > 27 && type.substring(0, 27).equals("searchRestaurantsByCriteria")) {
                if (type.substring(28).equals("Home")) {
                    ((HomeActivity)applicationContext).searchRestaurantsByCriteriaFailed();
                }
                else if (type.substring(28).equals("RestaurantList")) {
                      ((RestaurantsListActivity)applicationContext).searchRestaurantsByCriteriaFailed();
                }
                else if (type.substring(28).equals("AddPhotoSearchResults")) {
                      ((AddPhotoSearchResultsActivity)applicationContext).searchRestaurantsByCriteriaFailed();
                }
                else if (type.substring(28).equals("Main")) {
                    ((MainActivity)applicationContext).searchRestaurantsByCriteriaFailed();
                }
            }

            if (type == "searchRestaurantsByAdvancedSearchCriteria") {
                ((RestaurantsListActivity)applicationContext).searchRestaurantsByAdvancedSearchCriteriaFailed();
            }

            if (type == "searchRestaurantsByLocation") {
                ((RestaurantsListActivity)applicationContext).searchRestaurantsByLocationFailed();
            }

            if (type == "searchRestaurantsByCoordinates") {
                ((RestaurantsListActivity)applicationContext).searchRestaurantsByCoordinatesFailed();
        	}
        	
        	if (type == "getReservableTimes") {
        		((ReservationMakeActivity)applicationContext).getReservableTimesFailed();
        	}

            // The failure also goes to the CodeGroup object, which has to be non-null on this path
            // as well.
            if (type == "loadCodeGroup") {
            	codeGroup.loadCodeGroupFailed();
            }

        	if (type == "loadApplicationToken") {
        		((MainActivity)applicationContext).loadApplicationTokenFailed();
        	}
        	
        	if (type == "validatePromoCode") {
        		((ReservationMakeActivity)applicationContext).validatePromoCodeFailed();
        	}

        	if (type == "makeReservation") {
                ((ReservationMakeActivity)applicationContext).makeReservationFailed();
        	}

        	if (type == "getConciergeAvailabilityForRestaurant") {
                ((ReservationMakeActivity)applicationContext).getConciergeAvailabilityForRestaurantFailed();
           }
 		}	
	}
	
	/**
	 * Asks for the top locations; the outcome goes to MainActivity or HomeActivity according to
	 * the caller's class.
	 */
	public void getCountries(Context applicationContext) {
		
		String requestUrl = "locations/top";

    	restCall(requestUrl, null, "GET", "getCountries", applicationContext, null, null);
	}
	
	/**
	 * regionBoxCoordinates[0] is the start corner and [1] the end corner, each given as latitude
	 * then longitude. For {{1.0, 2.0}, {3.0, 4.0}} the path is
	 * locations/count?latitudestart=1.0&longitudestart=2.0&latitudeend=3.0&longitudeend=4.0&maxcount=20.
	 * An array with fewer than two rows or columns throws before any request.
	 */
	public void getLocationsForRegion(double[][] regionBoxCoordinates, Context applicationContext) {
		String requestUrl = "locations/count?latitudestart="+regionBoxCoordinates[0][0]+"&longitudestart="+regionBoxCoordinates[0][1]+"&latitudeend="+regionBoxCoordinates[1][0]+"&longitudeend="+regionBoxCoordinates[1][1]+"&maxcount=20";

		restCall(requestUrl, null, "GET", "getLocationsForRegion", applicationContext, null, null);
	}
	
	/**
	 * country is placed into the path as given, without encoding.
	 */
	public void getPromocodeLocationsInCountry(String country, Context applicationContext) {

 		String requestUrl = "promocodes/" + country + "/locations";
		
    	restCall(requestUrl, null, "GET", "getPromocodeLocationsInCountry", applicationContext, null, null);
	}

	/**
	 * activityName becomes the suffix that selects PromotionLocations or Promotions when the
	 * result returns.
	 */
	public void getPromocodeRestaurantsInLocation(String locationId, String country, String activityName, Context applicationContext) {
		
 		String requestUrl = "promocodes/" + country + "/restaurants?locationId=" + locationId;
		
    	restCall(requestUrl, null, "GET", "getPromocodeRestaurantsInLocation-" + activityName, applicationContext, null, null);
	}
	
	public void getProfile(String email, Context applicationContext) {
		
		String requestUrl = "profiles/" + email;
		
		restCall(requestUrl, null, "GET", "getProfile", applicationContext, null, null);
	}

	/**
	 * activityName has to be Home, MyProfile, SignIn or Main for a callback to run on either
	 * outcome.
	 */
	public void getMyProfile(String activityName, Context applicationContext) {
		
		String requestUrl = "profiles/me";
		
		restCall(requestUrl, null, "GET", "getMyProfile-" + activityName, applicationContext, null, null);
	}

	public void getProfileAvatar(String email, Context applicationContext) {
		
		String requestUrl = "profiles/" + email + "/avatar";
		
		restCall(requestUrl, null, "GET", "getProfileAvatar", applicationContext, null, null);
	}

	/**
	 * Sends a PUT to the user's profile path with postData as parameters; the suffix has to be
	 * MyProfile or ReservationMake.
	 */
	public void saveProfile(String email, HashMap<String, Object> postData, String activityName, Context applicationContext) {
		
		String requestUrl = "profiles/" + email;
		
		restCall(requestUrl, postData, "PUT", "saveProfile-" + activityName, applicationContext, null, null);
	}
	
	public void registerProfile(HashMap<String, Object> postData, Context applicationContext) {
		
		String requestUrl = "profiles";
		
		restCall(requestUrl, postData, "POST", "registerProfile", applicationContext, null, null);
	}
	
	public void changePassword(HashMap<String, Object> postData, Context applicationContext) {
		
		String requestUrl = "profiles/me/password";
		
		restCall(requestUrl, postData, "PUT", "changePassword", applicationContext, null, null);
	}
	
	/**
	 * Uses DELETE on the password resource of the given email; LostPasswordActivity receives the
	 * outcome.
	 */
	public void retrievePassword(String email, Context applicationContext) {
		
		String requestUrl = "profiles/" + email + "/password";
		
		restCall(requestUrl, null, "DELETE", "retrievePassword", applicationContext, null, null);
	}
	
	/**
	 * An empty map is passed instead of null, so the parameter loop runs over nothing. requestType
	 * is appended to the query without encoding.
	 */
	public void trackRestaurantViews(int restaurantId, String requestType, Context applicationContext){

		String requestUrl = "restaurants/" + restaurantId + "/trackUI?type=" + requestType;
		
		restCall(requestUrl, new HashMap<String, Object>(), "POST", "trackRestaurantViews", applicationContext, null, null);
	}

	public void getUserReservations(String email, Context applicationContext){
		
		String requestUrl = "profiles/" + email + "/reservations?futureOnly=false";
		
		restCall(requestUrl, null, "GET", "getUserReservations", applicationContext, null, null);
	}
	
	/**
	 * Unlike most suffixes, activityName here is a full class name, ReservationActivity or
	 * ReservationMakeActivity.
	 */
	public void getReservation(String reservationId, String activityName, Context applicationContext) {
		
		String requestUrl = "reservations/" + reservationId;
		
		restCall(requestUrl, null, "GET", "getReservation-" + activityName, applicationContext, null, null);
	}
	
	/**
	 * cancelReservation and getReservation share the path reservations/{id}; only the verb and the
	 * type differ.
	 */
	public void cancelReservation(String reservationId, Context applicationContext) {
		
		String requestUrl = "reservations/" + reservationId;
		
		restCall(requestUrl, null, "DELETE", "cancelReservation", applicationContext, null, null);
	}

	public void getUserFavorites(String email, Context applicationContext) {
	
		String requestUrl = "profiles/" + email + "/favorites";
		
		restCall(requestUrl, null, "GET", "getUserFavorites", applicationContext, null, null);
	}

	/**
	 * The three favorite methods share the path profiles/{email}/favorites/{id}. GET reads, PUT
	 * creates and DELETE removes, and the type picks the callback.
	 */
	public void getFavorite(String email, String restaurantId, Context applicationContext) {
		
		String requestUrl = "profiles/" + email + "/favorites/" + restaurantId;
		
		restCall(requestUrl, null, "GET", "getFavorite", applicationContext, null, null);
	}
	
	public void createFavorite(String email, int restaurantId, String activityName, Context applicationContext) {

		String requestUrl = "profiles/" + email + "/favorites/" + restaurantId;
		
		restCall(requestUrl, null, "PUT", "createFavorite-" + activityName, applicationContext, null, null);
	}

	public void deleteFavorite(String email, int restaurantId, String activityName, Context applicationContext) {

		String requestUrl = "profiles/" + email + "/favorites/" + restaurantId;
		
		restCall(requestUrl, null, "DELETE", "deleteFavorite-" + activityName, applicationContext, null, null);
	}

	public void getReview(String reviewId, Context applicationContext) {
		
		String requestUrl = "reviews/" + reviewId;
		
		restCall(requestUrl, null, "GET", "getReview", applicationContext, null, null);
	}

	public void saveReview(String reviewId, HashMap<String, Object> postData, Context applicationContext) {
		
		String requestUrl = "reviews/" + reviewId;
		
		restCall(requestUrl, postData, "PUT", "saveReview", applicationContext, null, null);
	}
	
	/**
	 * The query fixes the paging to the first 100 results from offset 0 and names the review
	 * source.
	 */
	public void getRestaurantReviews(String restaurantId, Context applicationContext) {

		String requestUrl = "restaurants/" + restaurantId + "/reviews?skipResults=0&resultsCount=100&source=TRIPADVISOR";

		restCall(requestUrl, null, "GET", "getRestaurantReviews", applicationContext, null, null);
	}

	public void getUserReviews(String email, String activityName, Context applicationContext) {

		String requestUrl = "profiles/" + email + "/reviews?skipResults=0&resultsCount=100&source=TRIPADVISOR";

		restCall(requestUrl, null, "GET", "getUserReviews-"+activityName, applicationContext, null, null);
	}

 	public void createRestaurantReview(String restaurantId, HashMap<String, Object> postData, Context applicationContext) {
		
		String requestUrl = "restaurants/" + restaurantId + "/reviews";
		
		restCall(requestUrl, postData, "POST", "createRestaurantReview", applicationContext, null, null);
	}

	/**
	 * The vote is sent as a single Boolean parameter named Recommend.
	 */
	public void makeVote(String restaurantId, boolean voteYes, Context applicationContext) {

      	HashMap<String, Object> postData = new HashMap<String, Object>();
		postData.put("Recommend", voteYes);
    	
		String requestUrl = "restaurants/" + restaurantId + "/votes";
		
    	restCall(requestUrl, postData, "POST", "makeVote", applicationContext, null, null);
	}
	
	/**
	 * activityName selects RestaurantDetails or Reservation as the receiver of the result.
	 */
	public void loadRestaurantDetails(int id, String activityName, Context applicationContext){

		String requestUrl = "restaurants/" + id;
		
		restCall(requestUrl, null, "GET", "loadRestaurantDetails-" + activityName, applicationContext, null, null);
	}
	
	public void getLocation(int id, String activityName, Context applicationContext) {
		
		String requestUrl = "locations/" + id;
		
		restCall(requestUrl, null, "GET", "getLocation-"+activityName, applicationContext, null, null);
	}

	/**
	 * The name is URL-encoded as UTF-8, so a space becomes '+'. The country comes from
	 * MyApplication.countrySelection and is not encoded. Every Java platform supports UTF-8, so
	 * the catch is not reached in practice; if it were, no request and no callback would follow.
	 */
	public void searchLocationsByName(String locationName, String activityName, Context applicationContext) {

        MyApplication appState = ((MyApplication)applicationContext.getApplicationContext());

        try {
			String requestUrl = "locations?name=" + URLEncoder.encode(locationName,"UTF-8") + "&country="+ appState.countrySelection + "&skipblanks=true";

			restCall(requestUrl, null, "GET", "searchLocationsByName-"+activityName, applicationContext, null, null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void searchRestaurantsBasic(HashMap<String, Object> postData, Context applicationContext) {

		String requestUrl = "restaurants/basicsearch";
		
		restCall(requestUrl, postData, "POST","searchRestaurantsBasic", applicationContext, null, null);
	}
	
    public void searchRestaurantsByAdvancedSearchCriteria(HashMap<String, Object> postData, Context applicationContext) {
		
		String requestUrl = "restaurants/tableavailability";
		
    	restCall(requestUrl, postData, "POST", "searchRestaurantsByAdvancedSearchCriteria", applicationContext, null, null);
    }
    
    /**
     * Passes zeros for latitude, longitude and diameter to the shared action method.
     */
    public void searchRestaurantsByCriteria(HashMap<String, Object> postData, boolean fromMainActivity, String activityName, Context applicationContext) {
    	searchRestaurantsByCriteriaAction(postData, 0, 0, 0, fromMainActivity, activityName, applicationContext);
    }

    /**
     * Forwards the caller's coordinates and diameter to the shared action method.
     */
    public void searchRestaurantsByCriteriaWithLocation(HashMap<String, Object> postData, double latitude, double longitude, double diameter, boolean fromMainActivity, String activityName, Context applicationContext) {
    	searchRestaurantsByCriteriaAction(postData, latitude, longitude, diameter, fromMainActivity, activityName, applicationContext);
    }

    /**
     * Both entry points end here in one POST to restaurants/search with postData as the body; only
     * activityName shapes the type, which selects Home, RestaurantList, AddPhotoSearchResults or
     * Main.
     */
    public void searchRestaurantsByCriteriaAction(HashMap<String, Object> postData, double latitude, double longitude, double diameter, boolean fromMainActivity, String activityName, Context applicationContext) {

		String requestUrl = "restaurants/search";
		
    	restCall(requestUrl, postData, "POST", "searchRestaurantsByCriteria-" + activityName, applicationContext, null, null);
    }

    public void searchRestaurantsByName(String restaurantName, Context applicationContext) {
		
		try {
			
			// The name is URL-encoded as UTF-8 before it is placed in the query.
			String requestUrl = "restaurants?name=" + URLEncoder.encode(restaurantName,"UTF-8");
			
			restCall(requestUrl, null, "GET", "searchRestaurantsByName", applicationContext, null, null);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

    public void searchRestaurantsByLocation(int locationId, Context applicationContext) {

		String requestUrl = "restaurants?location=" + locationId;
		
		restCall(requestUrl, null, "GET", "searchRestaurantsByLocation", applicationContext, null, null);
	}

	/**
	 * The floats use Java's default string conversion, so 1.5f appears in the query as 1.5.
	 */
	public void searchRestaurantsByCoordinates(float latitude, float longitude, int radius, Context applicationContext) {

		String requestUrl = "restaurants?lat=" + latitude + "&long=" + longitude + "&distance=" + radius;
		
		restCall(requestUrl, null, "GET", "searchRestaurantsByCoordinates", applicationContext, null, null);
	}

	/**
	 * Sends the description map under jsondata and the Bitmap under image in one parameter map,
	 * using the multipart/mixed content type.
	 */
	public void addUserPhoto(int restaurantId, Bitmap bitmap , HashMap<String, Object> jsondata, Context applicationContext){
		
		String requestUrl = "restaurants/" + restaurantId + "/documents";

		HashMap<String, Object> postData = new HashMap<String, Object>();
		postData.put("jsondata", jsondata);
        postData.put("image", bitmap);

        restCall(requestUrl, postData, "POST", "addUserPhoto", applicationContext, null, "multipart/mixed");
	}
	
	/**
	 * SimpleDateFormat uses the device's default time zone, so the path carries the local calendar
	 * day of reservationDate as year, month and day joined by hyphens.
	 */
	public void getReservableTimes(int restaurantId, Date reservationDate, Context applicationContext) {

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = df.format(reservationDate);
		
		String requestUrl = "restaurants/" + restaurantId + "/availability/" + dateString;

		restCall(requestUrl, null, "GET", "getReservableTimes", applicationContext, null, null);
	}

  	public void validatePromoCode(int restaurantId, String promoCode, Date reservationDateTime, Context applicationContext) {

		// Formats to the second, with a literal T between date and time and no zone, in the
		// device's default time zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String dateString = df.format(reservationDateTime);

		// promoCode is URL-encoded, so spaces and reserved characters reach the server as typed.
		String requestUrl = "restaurants/" + restaurantId + "/promocodes/validation?promocode=" + Uri.encode(promoCode) + "&dateTime=" + dateString;

		restCall(requestUrl, null, "GET", "validatePromoCode", applicationContext, null, null);
	}

	/**
	 * bookingForm is sent as the request parameters; the callback gets the body, the headers and
	 * the status code.
	 */
	public void makeReservation(int restaurantId, HashMap<String, Object> bookingForm, Context applicationContext) {
	
		String requestUrl = "restaurants/" + restaurantId + "/reservations";

		restCall(requestUrl, bookingForm, "POST", "makeReservation", applicationContext, null, null);
	}

	public void getConciergeAvailabilityForRestaurant(int restaurantId, Context applicationContext) {

		String requestUrl = "restaurants/" + restaurantId + "/concierge";

		restCall(requestUrl, null, "GET", "getConciergeAvailabilityForRestaurant", applicationContext, null, null);
	}

	/**
	 * codeGroup receives both the success and the failure callback, so it must not be null.
	 */
	public void loadCodeGroup(String codeGroupName, Context applicationContext, CodeGroup codeGroup) {
		
		String requestUrl = "codes/" + codeGroupName;
		
		restCall(requestUrl, null, "GET", "loadCodeGroup", applicationContext, codeGroup, null);
	}
	
	public void loadApplicationToken(Context applicationContext) {
		
		String requestUrl = "application/token";
		
		restCall(requestUrl, null, "GET", "loadApplicationToken", applicationContext, null, null);
	}

	/**
	 * Runs synchronously on the calling thread against the local database. LIMIT 1 stops the query
	 * at the first row, and moveToFirst is true exactly when such a row exists. The cursor is
	 * closed before the result is returned. A null country becomes the text null through
	 * String.valueOf.
	 */
	public boolean checkCountryRestaurantsExist(String country, DatabaseAdapter databaseAdapter, final Context applicationContext){
	     
	     Cursor c = databaseAdapter.rawQuery("SELECT `Id`,`Name` FROM Restaurant WHERE country=? LIMIT 1", new String[] {String.valueOf(country)});
	     
	     boolean response;
	     
	     response = c.moveToFirst();
	     c.close();
	     
	     return response;
	}

	/**
	 * Same single-row existence test as above, run against the Location table instead of
	 * Restaurant.
	 */
	public boolean checkCountryLocationsExist(String country, DatabaseAdapter databaseAdapter, final Context applicationContext){
	     
	     Cursor c = databaseAdapter.rawQuery("SELECT `Id`,`Name` FROM Location WHERE country=? LIMIT 1", new String[] {String.valueOf(country)});
	     
	     boolean response;
	     
	     response = c.moveToFirst();
	     c.close();
	     
	     return response;
	}
}
