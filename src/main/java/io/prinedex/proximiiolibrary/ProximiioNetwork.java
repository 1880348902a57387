/*
 * Wraps one shared async HTTP client for a REST backend. It handles authentication (token check,
 * login, registration), bulk and single downloads of places, floors, departments, inputs,
 * geofences and applications into ProximiioDatabase, and create, update and delete calls back to
 * the server. Position, event and telemetry records are buffered in lists and sent as batch posts
 * by networkInterval. A handler re-posts networkInterval on a timer, and destroy runs it one last
 * time. Response callbacks and retry runnables check the nullable service field, which destroy
 * sets to null, so late responses and pending retries stop writing or re-sending. A failure with
 * status code 0 is treated as lost connectivity and retried through the handler; other failures
 * are mostly just logged, except 403 during loads.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ProximiioNetwork {

	private static final String TAG = "ProximiioNetwork";

    /**
     * Read once, when the class loads, from the proximiio.url system property, with a built-in
     * fallback. Every data path is appended to it directly, so the value must end with a slash.
     */
    private static final String URL = System.getProperty("proximiio.url", "https://api.locator.example/core/");
	/**
	 * Base for the login and registration form posts, from the proximiio.authUrl property; it also
	 * has to end with a slash.
	 */
	private static final String AUTH_URL = System.getProperty("proximiio.authUrl", "https://api.locator.example/core_auth/");
	/**
	 * Starts with '?', so every query part appended after it (the SEARCH_* constants) starts with
	 * '&'. Every list request asks for at most 1000 records.
	 */
	private static final String LIMIT = "?limit=1000";
	/**
	 * 1000*1000 is computed as an int (1,000,000) and then widened to double. It is both the
	 * radius sent in the geo search and the fallback radius given to endTransaction when no
	 * distance could be computed.
	 */
	private static final double RADIUS = 1000*1000;
	private static final String SEARCH_LAT = "&search_latitude=";
	private static final String SEARCH_LON = "&search_longitude=";
	/**
	 * A double concatenated into a string prints with a decimal, so this part reads
	 * "&search_radius=1000000.0".
	 */
	private static final String SEARCH_RADIUS = "&search_radius=" + RADIUS;

	/**
	 * JSON bodies are used for every write call; the form content type below is used only for
	 * login and registration.
	 */
	private static final String CONTENT_JSON = "application/json; charset=utf-8";
	private static final String CONTENT_FORM = "application/x-www-form-urlencoded; charset=utf-8";

	/**
	 * Milliseconds the handler waits before re-sending a request that failed with status 0, unless
	 * the caller asked for an immediate retry.
	 */
	private static final int RETRY_TIME = 10000;
	/**
	 * Threshold used by checkEvent: a buffered event whose dwellTime is below it cancels its
	 * matching enter event. With 0, only negative dwell times qualify.
	 */
	private static final long MIN_EVENT_TIME = 0;

	private ConnectivityManager connection;
	/**
	 * One client for every request, so the Authorization and Client headers set by setHeaders ride
	 * on all later calls until removeAllHeaders runs.
	 */
	private AsyncHttpClient client;

    public enum GeofenceEvent {
		ENTER,
		EXIT
	}

	public enum GeofenceEventType {
		BEACON,
		INDOORATLAS,
		DISCONNECT,
		NATIVE,
		DELETED,
		TRILATERATED,
		CUSTOM
	}

	/**
	 * Cleared by destroy. Every callback and retry checks it, so nothing reaches the service or
	 * the database after shutdown except work already past that check.
	 */
	@Nullable private ProximiioService service;
	private ProximiioDatabase proximiioDatabase;
	private Context context;
	/**
	 * Filled by setPosition, geofenceEvent (in interval mode) and telemetry. networkInterval
	 * drains all three and merges a batch back into its list when its post fails.
	 */
	private ArrayList<JSONObject> positions;
	private ArrayList<JSONObject> events;
	private ArrayList<JSONObject> telemetries;
	/**
	 * Created with no Looper argument, so it is bound to the thread that constructs this object.
	 * Retries, success runnables and the interval timer all run there.
	 */
	private Handler handler;

	/**
	 * Chooses how geofenceEvent sends events and how long the flush timer waits. When null, events
	 * are posted one by one and the timer uses 300000 ms.
	 */
	@Nullable private ProximiioApplication application;

	/**
	 * Self-rescheduling flush timer. setApplication cancels and reposts it, so only one chain of
	 * it is pending at a time.
	 */
	private Runnable networkIntervalRunnable;

	/**
	 * Set by loggedIn() after a successful auth or login. Cleared on login failures and on a 403
	 * during loads; createUser and destroy read it.
	 */
	private boolean loggedIn;
	/**
	 * Records a createUser request made before login, so loggedIn() can run it once a session
	 * exists.
	 */
	private boolean shouldCreateUser;

	/**
	 * Must be called before load, getApplications or any get* method. The parse methods write
	 * through proximiioDatabase with no null check.
	 */
	protected void setDatabase(ProximiioDatabase database) {
		this.proximiioDatabase = database;
	}

	protected ProximiioNetwork(@NonNull ProximiioService service, Context context) {
		this.service = service;
		this.context = context;

		positions = new ArrayList<>();
		events = new ArrayList<>();
		telemetries = new ArrayList<>();

		handler = new Handler();

		client = new AsyncHttpClient();

		// Kept only for getNetworkOK; no request here consults it.
		connection = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		networkIntervalRunnable = new Runnable() {
			@Override
			public void run() {
				// Reschedules itself before flushing, so the timer keeps running after this tick.
				// Example: with no application, or with isNetworkInterval false, the next tick
				// comes 300000 ms (five minutes) later.
				handler.postDelayed(this, application != null && application.isNetworkInterval() ? application.getNetworkInterval() : 300000);

				networkInterval(false);
			}
		};
	}

	/**
	 * Checks an existing token by fetching current_user with it. The headers are installed first
	 * so the request carries the token. On either kind of failure they are removed, so later
	 * requests do not go out with a rejected token. Success counts only when parseTokens finds
	 * both organization values in the body. It is passed null for the token slot, so it leaves the
	 * headers as set here.
	 */
	protected void auth(final String token) {
		setHeaders(token);
		client.get(context, URL + "current_user",
			new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
					if (service != null) {
						// busTokens[0] is the organization id and busTokens[1] is the organization
						// bus token, in the order parseTokens builds them.
						String[] busTokens = parseTokens(bytes, null);
						if (busTokens != null) {
							loggedIn();
							service.loginSucceeded(token, busTokens[0], busTokens[1]);
						} else {
							client.removeAllHeaders();
							loggedIn = false;
							service.loginFailed(-1);
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
					errorMessage("auth", statusCode, bytes);
					client.removeAllHeaders();
					loggedIn = false;
					if (service != null)
						service.loginFailed(statusCode);
				}
			}
		);
	}

	/**
	 * Posts form-encoded credentials to the auth base. On success, parseTokens reads the returned
	 * token into token[0] and installs it as the Bearer header, so every authenticated call made
	 * after this one uses it. The service receives the token together with the credentials and
	 * both organization values.
	 */
	protected void login(final String email, final String password) {
		client.post(context, AUTH_URL + "login", getStringEntityCredentials(email, password), CONTENT_FORM,
			new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
					if (service != null) {
						// A one-element array used as an out parameter; parseTokens fills slot 0
						// with the token from the response body.
						String[] token = new String[1];
						String[] busTokens = parseTokens(bytes, token);
						if (busTokens != null) {
							loggedIn();
							service.loginSucceeded(token[0], email, password, busTokens[0], busTokens[1]);
						} else {
							loggedIn = false;
							service.loginFailed(-1);
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
					errorMessage("login", statusCode, bytes);
					loggedIn = false;
					if (service != null)
						service.loginFailed(statusCode);
				}
			}
		);
	}

	/**
	 * Marks the session live and runs any createUser call that was deferred before login. Because
	 * loggedIn is already true here, createUser posts at once instead of deferring again.
	 */
	private void loggedIn() {
		loggedIn = true;
		if (shouldCreateUser) {
			createUser(getID());
			shouldCreateUser = false;
		}
	}

	/**
	 * Sends the registration form. Success only notifies the service. On failure, the body's
	 * numeric "code" is mapped: 1011 gives INVALID_EMAIL, 1012 gives EMAIL_ALREADY_REGISTERED, 0
	 * gives NETWORK_ERROR, and any other code gives UNKNOWN_ERROR. The failure is logged after
	 * this mapping, even once service is null.
	 */
	protected void register(final String email, final String password, final String firstName, final String lastName, final String company, final String country, final String background) {
		client.post(context, AUTH_URL + "registration", getStringEntityCredentials(email, password, firstName, lastName, company, country, background), CONTENT_FORM,
			new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int code, Header[] headers, byte[] bytes) {
					if (service != null) { service.registrationSucceeded(); }
				}

				@Override
				public void onFailure(int code, Header[] headers, byte[] bytes, Throwable throwable) {
					if (service != null) {
						try {
							// bytes is null when no response arrived. new String(null, ...) then
							// throws NullPointerException, which the catch below maps to
							// UNKNOWN_ERROR.
							JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
							switch(json.getInt("code")) {
								case 1011:
									service.registrationFailed(ProximiioListener.RegistrationError.INVALID_EMAIL);
									break;
								case 1012:
									service.registrationFailed(ProximiioListener.RegistrationError.EMAIL_ALREADY_REGISTERED);
									break;
								case 0:
									service.registrationFailed(ProximiioListener.RegistrationError.NETWORK_ERROR);
									break;
								default:
									service.registrationFailed(ProximiioListener.RegistrationError.UNKNOWN_ERROR);
									break;
							}
						} catch (JSONException | NullPointerException e) {
							service.registrationFailed(ProximiioListener.RegistrationError.UNKNOWN_ERROR);
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							service.registrationFailed(ProximiioListener.RegistrationError.UNKNOWN_ERROR);
							Log.e(TAG, "UnsupportedEncodingException in register fail!");
							e.printStackTrace();
						}
					}
					errorMessage("register", code, bytes);
				}
			}
		);
	}

	/**
	 * Returns {organization id, bus token} from the body's "organization" object. It returns null
	 * if service is null, or if the body is not JSON with those keys. When token is non-null, it
	 * also reads the top-level "token", stores it in token[0] and installs it as the header. A
	 * missing "token" throws before setHeaders, so the headers stay unchanged and the result is
	 * null.
	 */
	@Nullable private String[] parseTokens(byte[] response, @Nullable String[] token) {
		String[] busTokens = null;

		if (service != null) {
			String stringResponse;
			try {
				stringResponse = new String(response, "UTF-8");
				try {
					JSONObject json = new JSONObject(stringResponse);
					JSONObject organization = json.getJSONObject("organization");

					String organizationBusToken = organization.getString("proximiioBusToken");
					String organizationID = organization.getString("id");
					if (token != null) {
						token[0] = json.getString("token");
						setHeaders(token[0]);
					}

					busTokens = new String[] { organizationID, organizationBusToken };
				} catch (JSONException e) {
					Log.e(TAG, "JSONException! (" + stringResponse + ")");
					e.printStackTrace();
				}
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "UnsupportedEncodingException!");
				e.printStackTrace();
			}
		}

		return busTokens;
	}

	private void setHeaders(final String token) {
		// Cleared first so that repeated logins do not stack several Authorization headers. The
		// Client header is re-added because it is removed along with them.
		client.removeAllHeaders();
		client.addHeader("Authorization", "Bearer " + token);
		client.addHeader("Client", "proximiio-android-client 2.4.3");
	}

	/**
	 * Opens a transaction and starts the per-type chain at PLACES. The chain commits it after
	 * GEOFENCES or cancels it on a failure that is not retried.
	 */
	protected void load() {
		proximiioDatabase.beginTransaction();

		getAll(ProximiioNetworkObject.ObjectType.PLACES);
	}

	/**
	 * Opens a transaction for a single geo-search request that returns every type at once.
	 * getAll(lat, lon) commits it with the farthest distance found.
	 */
	protected void load(double lat, double lon) {
		proximiioDatabase.beginTransaction();

		getAll(lat, lon);
	}

	/**
	 * Every entry is parsed as CREATE, and applicationsLoaded fires only after the whole array has
	 * been processed. Status 0 re-sends after RETRY_TIME; other failures are only logged.
	 */
	protected void getApplications() {
		client.get(context, URL + "applications" + LIMIT,
			new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
					if (service != null) {
						String stringResponse;
						try {
							stringResponse = new String(bytes, "UTF-8");
							try {
								parseApplicationsArray(new JSONArray(stringResponse), ProximiioFirebase.EventAction.CREATE);
								service.applicationsLoaded();
							} catch (JSONException e) {
								Log.e(TAG, "JSONException! (" + stringResponse + ")");
								e.printStackTrace();
							}
						} catch (UnsupportedEncodingException e) {
							Log.e(TAG, "UnsupportedEncodingException!");
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
					errorMessage("getApplications", statusCode, bytes);
					if (service != null) {
						if (statusCode == 0) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (service != null) {
										getApplications();
									}
								}
							}, RETRY_TIME);
						}
					}
				}
			}
		);
	}

	/**
	 * Fetches one application by ID. CREATE adds it to the database and UPDATE replaces it; any
	 * other action parses the object without writing it. Status 0 retries with the same ID and
	 * action.
	 */
	protected void getApplication(final String ID, final ProximiioFirebase.EventAction action) {
		client.get(context, URL + "applications/" + ID,
			new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
					if (service != null) {
						String stringResponse;
						try {
							stringResponse = new String(bytes, "UTF-8");
							try {
								parseApplication(new JSONObject(stringResponse), action);
							} catch (JSONException e) {
								Log.e(TAG, "JSONException! (" + stringResponse + ")");
								e.printStackTrace();
							}
						} catch (UnsupportedEncodingException e) {
							Log.e(TAG, "UnsupportedEncodingException!");
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
					errorMessage("getApplication", statusCode, bytes);
					if (service != null) {
						if (statusCode == 0) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (service != null) {
										getApplication(ID, action);
									}
								}
							}, RETRY_TIME);
						}
					}
				}
			}
		);
	}

	/**
	 * The response is one object with an array per ObjectType, keyed by the lowercase enum name
	 * (PLACES reads "places"). Each array is parsed with calculateDistance on, so places, inputs
	 * and geofences report their distance from the user. The largest of these distances becomes
	 * the radius passed to endTransaction.
	 */
	private void getAll(final double lat, final double lon) {
		client.get(context, URL + "package" + LIMIT + SEARCH_LAT + lat + SEARCH_LON + lon + SEARCH_RADIUS,
			new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
					if (service != null) {
						String stringResponse;
						try {
							stringResponse = new String(bytes, "UTF-8");
							try {
								JSONObject json = new JSONObject(stringResponse);

								// -1 means no distance yet. Example: places max 250.0, floors -1,
								// departments -1, inputs -1, geofences max 800.0 gives maxDistance
								// 800.0. If every type yields -1, RADIUS is used instead.
								double maxDistance = -1;
								for (ProximiioNetworkObject.ObjectType request : ProximiioNetworkObject.ObjectType.values()) {
									double distanceFromUser = parseArrayResponse(json.getJSONArray(request.toString().toLowerCase()), request, ProximiioFirebase.EventAction.CREATE, lat, lon, true);
									if (distanceFromUser > maxDistance) {
										maxDistance = distanceFromUser;
									}
								}

								proximiioDatabase.endTransaction(lat, lon, maxDistance != -1 ? maxDistance : RADIUS, context);
							} catch (JSONException e) {
								Log.e(TAG, "JSONException! (" + stringResponse + ")");
								e.printStackTrace();
							}
						} catch (UnsupportedEncodingException e) {
							Log.e(TAG, "UnsupportedEncodingException!");
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
					errorMessage("getAll (geo search)", statusCode, bytes);
					if (service != null) {
						// Only an internet failure is retried: any other ends the load here.
						if (statusCode != 0) {
							proximiioDatabase.cancelTransaction();
						}
						// A 403 also marks the session as logged out and reports it; the
						// transaction was already cancelled above.
						if (statusCode == 403 /* unAuthorized */) {
							loggedIn = false;
							service.unAuthorized();
						} else if (statusCode == 0 /* internet failure */) {
							// For status 0 the transaction is left open, so the retried search
							// writes into the same transaction.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (service != null) {
										getAll(lat, lon);
									}
								}
							}, RETRY_TIME);
						}
					}
				}
			}
		);
	}

	/**
	 * Loads one type and then chains to the next: places, floors, departments, inputs, geofences.
	 * The transaction opened by load() is only committed after geofences, so the order matters;
	 * a failure that is not retried rolls it back.
	 */
	private void getAll(final ProximiioNetworkObject.ObjectType request) {
		// The path comes from the enum name; for FLOORS the request is "floors?limit=1000" under
		// URL.
		client.get(context, URL + request.toString().toLowerCase() + LIMIT,
			new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
					if (service != null) {
						String stringResponse;
						try {
							stringResponse = new String(bytes, "UTF-8");
							try {
								// Distance is switched off here, so the 0, 0 coordinates are never
								// used and the return value is ignored.
								parseArrayResponse(new JSONArray(stringResponse), request, ProximiioFirebase.EventAction.CREATE, 0, 0, false);

								// Each step calls its loaded callback before sending the request
								// for the next type.
								switch (request) {
									case PLACES:
										service.placesLoaded();
										getAll(ProximiioNetworkObject.ObjectType.FLOORS);

										break;
									case FLOORS:
										service.floorsLoaded();
										getAll(ProximiioNetworkObject.ObjectType.DEPARTMENTS);

										break;
									case DEPARTMENTS:
										service.departmentsLoaded();
										getAll(ProximiioNetworkObject.ObjectType.INPUTS);

										break;
									case INPUTS:
										service.inputsLoaded();
										getAll(ProximiioNetworkObject.ObjectType.GEOFENCES);

										break;
									case GEOFENCES:
										service.geofencesLoaded();
										// Commits without a location, unlike the geo-search path,
										// which passes a centre and radius.
										proximiioDatabase.endTransaction(context);

										break;
								}
							} catch (JSONException e) {
								Log.e(TAG, "JSONException! (" + stringResponse + ")");
								e.printStackTrace();
							}
						} catch (UnsupportedEncodingException e) {
							Log.e(TAG, "UnsupportedEncodingException!");
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
					errorMessage("getAll", statusCode, bytes);
					if (service != null) {
						// Only an internet failure is retried: any other ends the chain here.
						if (statusCode != 0) {
							proximiioDatabase.cancelTransaction();
						}
						if (statusCode == 403 /* unAuthorized */) {
							loggedIn = false;
							service.unAuthorized();
						} else if (statusCode == 0 /* internet failure */) {
							// Retries the same type. Types already parsed stay written in the
							// still-open transaction, so the chain resumes where it stopped.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (service != null) {
										getAll(request);
									}
								}
							}, RETRY_TIME);
						}
					}
				}
			}
		);
	}

	/**
	 * Fetches one object by type and ID and applies action to it through parseObjectResponse,
	 * without distance. Only status 0 retries; other failures are logged and dropped.
	 */
	protected void getSingle(final String ID, final ProximiioNetworkObject.ObjectType request, final ProximiioFirebase.EventAction action) {
		client.get(context, URL + request.toString().toLowerCase() + "/" + ID,
			new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
					if (service != null) {
						String stringResponse;
						try {
							stringResponse = new String(bytes, "UTF-8");
							try {
								parseObjectResponse(new JSONObject(stringResponse), request, action, 0, 0, false);
							} catch (JSONException e) {
								Log.e(TAG, "JSONException! (" + stringResponse + ")");
								e.printStackTrace();
							}
						} catch (UnsupportedEncodingException e) {
							Log.e(TAG, "UnsupportedEncodingException!");
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
					errorMessage("getSingle", statusCode, bytes);
					if (service != null) {
						if (statusCode == 0 /* internet failure */) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (service != null) {
										getSingle(ID, request, action);
									}
								}
							}, RETRY_TIME);
						}
					}
				}
			}
		);
	}

	/**
	 * If logged in, flushes the buffers one last time. With clearLastKnownPosition, it deletes the
	 * stored position after a successful positions post. It then removes all pending handler work
	 * (the timer and any queued retries) and nulls service. Requests from this final flush still
	 * complete: their failure runnables see service null and do nothing, while a success runnable
	 * posted later still runs.
	 */
	protected void destroy(boolean clearLastKnownPosition) {
		if (loggedIn)
			networkInterval(clearLastKnownPosition);

		handler.removeCallbacksAndMessages(null);

		service = null;
	}

	/**
	 * Reads only the current active network state. Returns false when there is no active network
	 * or it is neither connected nor connecting.
	 */
	protected boolean getNetworkOK() {
		NetworkInfo activeNetwork = connection.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Dispatches by type. Places, inputs and geofences return their distance in metres when
	 * calculateDistance is set; floors and departments, and any invalid object, return -1.
	 */
	private double parseObjectResponse(JSONObject json, ProximiioNetworkObject.ObjectType request, ProximiioFirebase.EventAction action, double userLat, double userLon, boolean calculateDistance) {
		switch (request) {
			case PLACES: {
				return parsePlace(json, action, userLat, userLon, calculateDistance);
			}
			case FLOORS: {
				parseFloor(json, action);
				break;
			}
			case DEPARTMENTS: {
				parseDepartment(json, action);
				break;
			}
			case INPUTS: {
				return parseInput(json, action, userLat, userLon, calculateDistance);
			}
			case GEOFENCES: {
				return parseGeofence(json, action, userLat, userLon, calculateDistance);
			}
		}

		return -1;
	}

	/**
	 * A bad or null element is logged and skipped, so one broken entry does not stop the rest of
	 * the array.
	 */
	private void parseApplicationsArray(JSONArray array, ProximiioFirebase.EventAction action) {
		for (int j = 0; j < array.length(); j++) {
			try {
				JSONObject jsonObject = array.getJSONObject(j);
				if (jsonObject != null)
					parseApplication(jsonObject, action);
				else
					Log.e(TAG, "Null reference in application array!");
			} catch (JSONException e) {
				Log.e(TAG, "JSONException in application array! (" + array.toString() + ")");
			}
		}
	}

	/**
	 * Returns the largest distance among the elements, or -1 for an empty array or when no element
	 * produced one. Example: distances 120.0, -1 and 40.0 give 120.0.
	 */
	private double parseArrayResponse(JSONArray array, ProximiioNetworkObject.ObjectType request, ProximiioFirebase.EventAction action, double userLat, double userLon, boolean calculateDistance) {
		double maxDistance = -1;

		for (int j = 0; j < array.length(); j++) {
			try {
				JSONObject jsonObject = array.getJSONObject(j);
				if (jsonObject != null) {
					double distanceFromUser = parseObjectResponse(jsonObject, request, action, userLat, userLon, calculateDistance);
					if (distanceFromUser > maxDistance)
						maxDistance = distanceFromUser;
				} else
					Log.e(TAG, "Null reference in database!");
			} catch (JSONException e) {
				Log.e(TAG, "JSONException with " + request.toString() + " (" + array.toString() + ")");
			}
		}

		return maxDistance;
	}

	/**
	 * ProximiioJSONHelper returns null for an unusable object, which is only logged. The database
	 * is written only while service is set, and only for CREATE or UPDATE.
	 */
	private void parseApplication(JSONObject jsonObject, ProximiioFirebase.EventAction action) {
		ProximiioApplication application = ProximiioJSONHelper.getApplication(jsonObject);
		if (application != null) {
			if (service != null) {
				switch (action) {
					case CREATE: {
						proximiioDatabase.addApplication(application);
						break;
					}
					case UPDATE: {
						proximiioDatabase.updateApplication(application);
						break;
					}
				}
			}
		} else {
			Log.e(TAG, "Invalid application! (" + jsonObject.toString() + ")");
		}
	}

	/**
	 * The distance is computed even when service is null and nothing was written, because it
	 * depends only on the parsed place.
	 */
	private double parsePlace(JSONObject jsonObject, ProximiioFirebase.EventAction action, double userLat, double userLon, boolean calculateDistance) {
		ProximiioPlace place = ProximiioJSONHelper.getPlace(jsonObject);
		if (place != null) {
			if (service != null) {
				switch (action) {
					case CREATE: {
						proximiioDatabase.addPlace(place);
						break;
					}
					case UPDATE: {
						proximiioDatabase.updatePlace(place);
						break;
					}
				}
			}

			if (calculateDistance)
				return getDistance(userLat, userLon, place.getLat(), place.getLon());
		} else {
			Log.e(TAG, "Not a valid place! (" + jsonObject.toString() + ")");
		}

		return -1;
	}

	/**
	 * Same pattern as parsePlace but with no distance, since floors carry no coordinates used
	 * here.
	 */
	private void parseFloor(JSONObject jsonObject, ProximiioFirebase.EventAction action) {
		ProximiioFloor floor = ProximiioJSONHelper.getFloor(jsonObject);
		if (floor != null) {
			if (service != null) {
				switch (action) {
					case CREATE: {
						proximiioDatabase.addFloor(floor);
						break;
					}
					case UPDATE: {
						proximiioDatabase.updateFloor(floor);
						break;
					}
				}
			}
		} else {
			Log.e(TAG, "Not a valid floor! (" + jsonObject.toString() + ")");
		}
	}

	/**
	 * Same add-or-update pattern as parseFloor, for departments.
	 */
	private void parseDepartment(JSONObject jsonObject, ProximiioFirebase.EventAction action) {
		ProximiioDepartment department = ProximiioJSONHelper.getDepartment(jsonObject);
		if (department != null) {
			if (service != null) {
				switch (action) {
					case CREATE: {
						proximiioDatabase.addDepartment(department);
						break;
					}
					case UPDATE: {
						proximiioDatabase.updateDepartment(department);
						break;
					}
				}
			}
		} else {
			Log.e(TAG, "Not a valid department! (" + jsonObject.toString() + ")");
		}
	}

	/**
	 * The input's own coordinates are used for the distance, the same way as for places.
	 */
	private double parseInput(JSONObject jsonObject, ProximiioFirebase.EventAction action, double userLat, double userLon, boolean calculateDistance) {
		ProximiioInput input = ProximiioJSONHelper.getInput(jsonObject);
		if (input != null) {
			if (service != null) {
				switch (action) {
					case CREATE: {
						proximiioDatabase.addInput(input);
						break;
					}
					case UPDATE: {
						proximiioDatabase.updateInput(input);
						break;
					}
				}
			}

			if (calculateDistance)
				return getDistance(userLat, userLon, input.getLat(), input.getLon());
		} else {
			Log.e(TAG, "Not a valid input! (" + jsonObject.toString() + ")");
		}

		return -1;
	}

	/**
	 * Returns the geofence's distance from the user only when calculateDistance is set; otherwise
	 * -1.
	 */
	private double parseGeofence(JSONObject jsonObject, ProximiioFirebase.EventAction action, double userLat, double userLon, boolean calculateDistance) {
		ProximiioGeofence geofence = ProximiioJSONHelper.getGeofence(jsonObject);
		if (geofence != null) {
			if (service != null) {
				switch (action) {
					case CREATE: {
						proximiioDatabase.addGeofence(geofence);
						break;
					}
					case UPDATE: {
						proximiioDatabase.updateGeofence(geofence);
						break;
					}
				}
			}

			if (calculateDistance)
				return getDistance(userLat, userLon, geofence.getLat(), geofence.getLon());
		} else {
			Log.e(TAG, "Not a valid geofence! (" + jsonObject.toString() + ")");
		}

		return -1;
	}

	private double getDistance(double userLat, double userLon, double lat, double lon) {
		// Location.distanceBetween writes the distance in metres into results[0]; the float is
		// widened to double on return.
		float[] results = new float[1];
		Location.distanceBetween(userLat, userLon, lat, lon, results);

		return results[0];
	}

	/**
	 * Builds the event JSON, tagged with the user ID. In interval mode, the event is buffered
	 * unless checkEvent drops it; otherwise it is posted at once. The dwellTime is returned
	 * whenever the JSON has one, even if the event was buffered or dropped. The method returns
	 * null when no JSON could be built or it has no dwellTime.
	 */
	@Nullable protected Long geofenceEvent(final double lat, final double lon, final double acc, final ProximiioGeofence geofence, @Nullable final ProximiioInput input, final GeofenceEvent event, final GeofenceEventType type) {
		final JSONObject eventJSON = ProximiioJSONHelper.getEventJSON(lat, lon, acc, geofence, input, event, type, getID());
		if (eventJSON != null) {
			if (application != null && application.isNetworkInterval()) {
				if (checkEvent(eventJSON))
					events.add(eventJSON);
			} else {
				generalPost("events", eventJSON, "post " + event.toString().toLowerCase(),
					new Runnable() {
						@Override
						public void run() {
							if (service != null) {
								// Passing this makes the runnable its own retry. Each status 0
								// failure schedules another attempt after RETRY_TIME until one
								// succeeds or service becomes null.
								generalPost("events", eventJSON, "post " + event.toString().toLowerCase(), this);
							}
						}
					}
				);
			}

			if (eventJSON.has("dwellTime")) {
				try {
					return eventJSON.getLong("dwellTime");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		return null;
	}

	// Resolves the parent references of a geofence, falling back to the input's parents where the geofence has gaps.
	protected static String[] getParentIDs(ProximiioGeofence geofence, @Nullable final ProximiioInput input) {
		// Both getParents calls must return arrays of the same length, because the input's array
		// is indexed by the geofence's length.
		ProximiioNetworkObject[] geofenceParentObjects = geofence.getParents(3);
		ProximiioNetworkObject[] inputParentObjects = (input != null) ? input.getParents(3) : null;
		String[] geofenceParentReferences = new String[geofenceParentObjects.length];

		boolean tryInput = false;
		ProximiioNetworkObject[] selectedParentObjects = geofenceParentObjects;
		ProximiioNetworkObject selectedItem = geofence;

		for (int i = 0; i < geofenceParentObjects.length; i++) {
			String inputID = (inputParentObjects != null) ? tryGetID(inputParentObjects[i]) : null;
			String geofenceID = tryGetID(geofenceParentObjects[i]);

			if (geofenceID == null) {
				if (inputID != null) {
					// Switches to the input's chain at level 0. At a deeper level it switches only
					// if it has not switched yet and the input's parent matches the parent
					// recorded one level up. Example: geofence parents {null, "B", null}, input
					// parents {"A", ...}. Level 0 switches and stores "A", level 1 keeps the
					// geofence's "B", and level 2 resolves from the level before and stops.
					if (i == 0 || (!tryInput && inputID.equals(getLastKnownParentID(i, geofenceParentObjects, geofence)))) {
						selectedParentObjects = inputParentObjects;
						selectedItem = input;
						tryInput = true;

						if (i != 0) { Log.w(TAG, "Event detected inconsistent missing references!"); }
					}

					if (tryInput) {
						geofenceParentReferences[i] = inputID;
					} else {
						// Neither chain can be trusted at this level, so the parent ID recorded
						// one level up is used and the rest of the array stays null.
						geofenceParentReferences[i] = getLastKnownParentID(i, selectedParentObjects, selectedItem);
						break;
					}
				} else {
					// Neither object has a parent here. The same fallback applies, and the loop
					// ends, leaving the remaining slots null.
					geofenceParentReferences[i] = getLastKnownParentID(i, selectedParentObjects, selectedItem);
					break;
				}

				continue;
			}

			geofenceParentReferences[i] = geofenceID;
		}

		return geofenceParentReferences;
	}

	@Nullable
	private static String tryGetID(ProximiioNetworkObject proximiioNetworkObject) {
		return (proximiioNetworkObject != null) ? proximiioNetworkObject.getID() : null;
	}

	private static String getLastKnownParentID(int i, ProximiioNetworkObject[] parentObjects, ProximiioNetworkObject originalObject) {
		// At level 0 there is no level above, so the parent ID of the geofence or input itself is
		// used.
		return (i > 0) ? parentObjects[i - 1].getParentID() : /* last resort */ originalObject.getParentID();
	}

	private void errorMessage(String function, int statusCode, byte[] bytes) {
		try {
			// A null body is logged as "empty body" instead of throwing.
			Log.e(TAG, "Failed to " + function + "! (" + statusCode + ", " + ((bytes != null) ? new String(bytes, "UTF-8") : "empty body") + ")");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Failed to " + function + " + UnsupportedEncodingException! (" + statusCode + ")");
			e.printStackTrace();
		}
	}

	/**
	 * Posts the visitor record only when logged in; otherwise it sets shouldCreateUser so
	 * loggedIn() sends it later. A status 0 retry calls createUser again, rebuilding the JSON from
	 * the ID.
	 */
	protected void createUser(final String ID) {
		if (loggedIn) {
			final JSONObject userJSON = ProximiioJSONHelper.getUserJSON(ID, context);
			if (userJSON != null) {
				generalPost("visitors", userJSON, "create a new user",
					new Runnable() {
						@Override
						public void run() {
							if (service != null) {
								createUser(ID);
							}
						}
					}
				);
			}
		} else {
			shouldCreateUser = true;
		}
	}

	/**
	 * Sends DELETE to the collection path plus ID. On status 0 it calls itself again after
	 * RETRY_TIME while service is set; other failures are logged and dropped. The delete methods
	 * below follow the same pattern.
	 */
	protected void deletePlace(final String placeID) {
		generalDelete("places", placeID, "delete a place",
			new Runnable() {
				@Override
				public void run() {
					if (service != null) {
						deletePlace(placeID);
					}
				}
			}
		);
	}

	protected void deleteFloor(final String floorID) {
		generalDelete("floors", floorID, "delete a floor",
			new Runnable() {
				@Override
				public void run() {
					if (service != null) {
						deleteFloor(floorID);
					}
				}
			}
		);
	}

	protected void deleteDepartment(final String departmentID) {
		generalDelete("departments", departmentID, "delete a department",
			new Runnable() {
				@Override
				public void run() {
					if (service != null) {
						deleteDepartment(departmentID);
					}
				}
			}
		);
	}

	protected void deleteInput(final String inputID) {
		generalDelete("inputs", inputID, "delete an input",
			new Runnable() {
				@Override
				public void run() {
					if (service != null) {
						deleteInput(inputID);
					}
				}
			}
		);
	}

	protected void deleteGeofence(final String geofenceID) {
		generalDelete("geofences", geofenceID, "delete a geofence",
			new Runnable() {
				@Override
				public void run() {
					if (service != null) {
						deleteGeofence(geofenceID);
					}
				}
			}
		);
	}

	/**
	 * Same delete-and-retry pattern, for applications.
	 */
	protected void deleteApplication(final String applicationID) {
		generalDelete("applications", applicationID, "delete an application",
			new Runnable() {
				@Override
				public void run() {
					if (service != null) {
						deleteApplication(applicationID);
					}
				}
			}
		);
	}

	/**
	 * The edit methods all delegate to their add counterparts. Those send a PUT when the object
	 * already has an ID, so an edit of an object without an ID creates a new one.
	 */
	protected void editPlace(final ProximiioPlace place) {
		addPlace(place);
	}

	protected void editFloor(final ProximiioFloor floor) {
		addFloor(floor);
	}

	protected void editDepartment(final ProximiioDepartment department) {
		addDepartment(department);
	}

	protected void editInput(final ProximiioInput input) {
		addInput(input);
	}

	protected void editGeofence(final ProximiioGeofence geofence) {
		addGeofence(geofence);
	}

	protected void editApplication(final ProximiioApplication application) {
		addApplication(application);
	}

	/**
	 * A null ID means the place does not exist on the server yet, so it is POSTed; otherwise it is
	 * PUT to places/ID. The retry calls addPlace again, so the JSON is rebuilt and any change made
	 * to place in the meantime is sent.
	 */
	protected void addPlace(final ProximiioPlace place) {
		final JSONObject placeJSON = ProximiioJSONHelper.getPlaceJSON(place);
		if (placeJSON != null) {
			Runnable retry = new Runnable() {
				@Override
				public void run() {
					if (service != null) {
						addPlace(place);
					}
				}
			};

			if (place.getID() == null)
				generalPost("places", placeJSON, "create a new place", retry);
			else
				generalPut("places", place.getID(), placeJSON, "update a place", retry);
		}
	}

	/**
	 * Same create-or-update choice by ID as addPlace, for floors.
	 */
	protected void addFloor(final ProximiioFloor floor) {
		final JSONObject floorJSON = ProximiioJSONHelper.getFloorJSON(floor);
		if (floorJSON != null) {
			Runnable retry = new Runnable() {
				@Override
				public void run() {
					if (service != null) {
						addFloor(floor);
					}
				}
			};

			if (floor.getID() == null)
				generalPost("floors", floorJSON, "create a new floor", retry);
			else
				generalPut("floors", floor.getID(), floorJSON, "update a floor", retry);
		}
	}

	/**
	 * Same create-or-update choice by ID as addPlace, for departments.
	 */
	protected void addDepartment(final ProximiioDepartment department) {
		final JSONObject departmentJSON = ProximiioJSONHelper.getDepartmentJSON(department);
		if (departmentJSON != null) {
			Runnable retry = new Runnable() {
				@Override
				public void run() {
					if (service != null) {
						addDepartment(department);
					}
				}
			};

			if (department.getID() == null)
				generalPost("departments", departmentJSON, "create a new department", retry);
			else
				generalPut("departments", department.getID(), departmentJSON, "update a department", retry);
		}
	}

	/**
	 * Same create-or-update choice by ID as addPlace, for inputs.
	 */
	protected void addInput(final ProximiioInput input) {
		final JSONObject inputJSON = ProximiioJSONHelper.getInputJSON(input);
		if (inputJSON != null) {
			Runnable retry = new Runnable() {
				@Override
				public void run() {
					if (service != null) {
						addInput(input);
					}
				}
			};

			if (input.getID() == null)
				generalPost("inputs", inputJSON, "create a new input", retry);
			else
				generalPut("inputs", input.getID(), inputJSON, "update an input", retry);
		}
	}

	/**
	 * Same create-or-update choice by ID as addPlace, for geofences.
	 */
	protected void addGeofence(final ProximiioGeofence geofence) {
		final JSONObject geofenceJSON = ProximiioJSONHelper.getGeofenceJSON(geofence);
		if (geofenceJSON != null) {
			Runnable retry = new Runnable() {
				@Override
				public void run() {
					if (service != null) {
						addGeofence(geofence);
					}
				}
			};

			if (geofence.getID() == null)
				generalPost("geofences", geofenceJSON, "create a new geofence", retry);
			else
				generalPut("geofences", geofence.getID(), geofenceJSON, "update a geofence", retry);
		}
	}

	/**
	 * Same create-or-update choice by ID as addPlace, for applications.
	 */
	protected void addApplication(final ProximiioApplication application) {
		final JSONObject applicationJSON = ProximiioJSONHelper.getApplicationJSON(application);
		if (applicationJSON != null) {
			Runnable retry = new Runnable() {
				@Override
				public void run() {
					if (service != null) {
						addApplication(application);
					}
				}
			};

			if (application.getID() == null)
				generalPost("applications", applicationJSON, "create a new application", retry);
			else
				generalPut("applications", application.getID(), applicationJSON, "update an application", retry);
		}
	}

	/**
	 * Telemetry is only buffered; it goes out with the next networkInterval flush. A beacon with
	 * no input is logged and skipped.
	 */
	protected void telemetry(ProximiioBeacon eddystone) {
		ProximiioInput input = eddystone.getInput();
		if (input != null) {
			JSONObject telemetryJSON = ProximiioJSONHelper.getTelemetryJSON(eddystone, input, getID());
			if (telemetryJSON != null) {
				telemetries.add(telemetryJSON);
			}
		} else {
			Log.e(TAG, "Registered Eddystone got deleted before telemetry???");
		}
	}

	/**
	 * Buffered only; sent in the next positions batch. A null floor is passed on to the JSON
	 * helper as is.
	 */
	protected void setPosition(final double lat, final double lon, final double acc, final GeofenceEventType type, @Nullable ProximiioFloor floor) {
		JSONObject positionJSON = ProximiioJSONHelper.getPositionJSON(lat, lon, acc, type, floor, getID());
		if (positionJSON != null)
			positions.add(positionJSON);
	}

	/**
	 * The ID here is the user ID that networkInterval captured, so this deletes that user's
	 * position record. It retries itself on status 0.
	 */
	private void removePosition(final String ID) {
		generalDelete("positions", ID, "delete position",
			new Runnable() {
				@Override
				public void run() {
					if (service != null) {
						removePosition(ID);
					}
				}
			}
		);
	}

	/**
	 * Stores the application, cancels any pending timer tick so that two chains never run
	 * together, and flushes the buffers right away before rearming the timer.
	 */
	protected void setApplication(@Nullable ProximiioApplication application) {
		this.application = application;

		handler.removeCallbacks(networkIntervalRunnable);
		networkInterval(false);
		// The first delay is chosen by isNetworkInterval, as are later delays in
		// networkIntervalRunnable.
		handler.postDelayed(networkIntervalRunnable, application != null && application.isNetworkInterval() ? application.getNetworkInterval() : 300000);
	}

	/**
	 * Each buffer is copied into a JSONArray, posted as one batch, and the list is cleared as soon
	 * as the request is queued. Failure runnables run at once (immediate true) and merge the copy
	 * back into the live list, so the next flush re-sends it together with newer records. Events
	 * outside interval mode are retried on their own instead.
	 */
	private void networkInterval(final boolean clearLastKnownPosition) {
		final JSONArray positionArray = ProximiioJSONHelper.listToJSONArray(positions);
		final String ID = getID();

		if (positionArray.length() > 0) {
			generalPost("positions/batch", positionArray, "post positions",
				new Runnable() {
					@Override
					public void run() {
						if (service != null) {
							ProximiioJSONHelper.jsonArrayToList(positions, positionArray);
						}
					}
				},
				new Runnable() {
					@Override
					public void run() {
						// Runs only after the positions batch succeeds, and only when positions
						// were buffered, since the post is skipped for an empty array.
						if (clearLastKnownPosition)
							removePosition(ID);
					}
				},
				false, true
			);
		}

		// Clearing here, not in a callback, means records added while the post is in flight start
		// a fresh list and are not lost when the failed copy is merged back.
		positions.clear();

		final JSONArray eventArray = ProximiioJSONHelper.listToJSONArray(events);
		if (eventArray.length() > 0) {
			generalPost("events/batch", eventArray, "post events",
				new Runnable() {
					@Override
					public void run() {
						if (service != null) {
							if (application == null || !application.isNetworkInterval()) {
								// Outside interval mode there is no later flush to pick the events
								// up, so the batch is re-sent on its own after RETRY_TIME.
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										// The 4-argument generalPost passes this runnable as its
										// own failure action with immediate false, so status 0
										// failures repeat every RETRY_TIME. No service check stops
										// this chain.
										generalPost("events/batch", eventArray, "post events", this);
									}
								}, RETRY_TIME);
							} else {
								ProximiioJSONHelper.jsonArrayToList(events, eventArray);
							}
						}
					}
				},
				null, false, true
			);
		}

		events.clear();

		final JSONArray telemetryArray = ProximiioJSONHelper.listToJSONArray(telemetries);
		if (telemetryArray.length() > 0) {
			generalPost("telemetries/batch", telemetryArray, "post telemetries",
				new Runnable() {
					@Override
					public void run() {
						// Failed telemetry goes back into the buffer for the next tick, as
						// positions do in interval mode.
						if (service != null)
							ProximiioJSONHelper.jsonArrayToList(telemetries, telemetryArray);
					}
				},
				null, false, true
			);
		}

		telemetries.clear();
	}

	@SuppressWarnings("ConstantConditions")
	private boolean checkEvent(JSONObject eventJSON) {
		try {
			String enterEventIdToCancel = null;
			if (eventJSON.has("enter_event_id") && eventJSON.has("dwellTime")) {
				String enterEventId = eventJSON.getString("enter_event_id");
				long dwellTime = eventJSON.getLong("dwellTime");

				if (enterEventId != null && dwellTime < MIN_EVENT_TIME)
					enterEventIdToCancel = enterEventId;
			}

			if (enterEventIdToCancel != null) {
				for (int i = 0; i < events.size(); i++) {
					JSONObject enterEvent = events.get(i);
					if (enterEvent.has("id") && enterEventIdToCancel.equals(enterEvent.getString("id"))) {
						// Removing while iterating is fine here because the method returns at
						// once.
						events.remove(i);

						return false;
					}
				}
			}

			return true;
		} catch (JSONException e) {
			Log.e(TAG, "JSONException in filterEvents!");
			e.printStackTrace();

			return true;
		}
	}

	/**
	 * Short form: delayed retry on status 0, no success action, not silent.
	 */
	private void generalPost(final String request, final Object object, final String purpose, final Runnable r) {
		generalPost(request, object, purpose, r, null, false, false);
	}

	/**
	 * silent is passed through to the handler builder, which does not read it; immediate picks
	 * between an instant and a delayed retry.
	 */
	private void generalPost(final String request, final Object object, final String purpose, final Runnable fail, @Nullable final Runnable success, final boolean silent, final boolean immediate) {
		client.post(context, URL + request, getStringEntity(object), CONTENT_JSON, getWriteResponseHandler(purpose, fail, success, silent, immediate));
	}

	/**
	 * PUT goes to the collection path plus ID, with the same JSON body and response handling as
	 * generalPost.
	 */
	private void generalPut(final String request, final String ID, final Object object, final String purpose, final Runnable fail, @Nullable final Runnable success, final boolean silent, final boolean immediate) {
		client.put(context, URL + request + "/" + ID, getStringEntity(object), CONTENT_JSON, getWriteResponseHandler(purpose, fail, success, silent, immediate));
	}

	private void generalPut(final String request, final String ID, final Object object, final String purpose, final Runnable r) {
		generalPut(request, ID, object, purpose, r, null, false, false);
	}

	private void generalDelete(final String request, final String ID, final String purpose, final Runnable r) {
		// Deletes have no body and no success action; only the retry runnable is given.
		client.delete(context, URL + request + "/" + ID, getWriteResponseHandler(purpose, r));
	}

	/**
	 * On success the optional success runnable is posted to the handler's thread. On failure, only
	 * status 0 re-queues retryFunction, either at once or after RETRY_TIME. Any other status is
	 * logged and dropped, and nothing is re-queued once service is null.
	 */
	private AsyncHttpResponseHandler getWriteResponseHandler(final String message, final Runnable retryFunction, @Nullable final Runnable successFunction, final boolean silent, final boolean immediate) {
		return new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				if (successFunction != null) {
					handler.post(successFunction);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				errorMessage(message, statusCode, bytes);
				if (service != null) {
					if (statusCode == 0 /* internet failure */) {
						if (!immediate) {
							handler.postDelayed(retryFunction, RETRY_TIME);
						} else {
							handler.post(retryFunction);
						}
					}
				}
			}
		};
	}

	private AsyncHttpResponseHandler getWriteResponseHandler(final String message, final Runnable retryFunction) {
		return getWriteResponseHandler(message, retryFunction, null, false, false);
	}

	private StringEntity getStringEntity(Object object) {
		// For JSONObject or JSONArray, toString gives the JSON text, which is sent as UTF-8.
		return new StringEntity(object.toString(), "UTF-8");
	}

	private StringEntity getStringEntityCredentials(String email, String password) {
		// Each value is URL-encoded before joining. Example: email "a&b@x" becomes "a%26b%40x", so
		// the '&' cannot start a new field; a space in the password becomes '+'.
		return new StringEntity("email=" + encode(email) + "&password=" + encode(password), "UTF-8");
	}

	private StringEntity getStringEntityCredentials(String email, String password, String firstName, String lastName, String company, String country, String background) {
		// Same encoding for every registration field; the key names are fixed by this string.
		return new StringEntity("email=" + encode(email) + "&password=" + encode(password) + "&first_name=" + encode(firstName) + "&last_name=" + encode(lastName) + "&company=" + encode(company) + "&country=" + encode(country) + "&background=" + encode(background), "UTF-8");
	}

	// Form-encodes a single field value so that characters like '&' or '+' don't break the body.
	private static String encode(String value) {
		if (value == null)
			return "null";
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a required charset on Java, so this fallback to the raw value is not
			// reached in practice.
			return value;
		}
	}

	/**
	 * Reads the stored user ID; storage sets the flag when it reports the user should be added.
	 * createUser then posts now if logged in, or defers until login. This runs for every event,
	 * position and telemetry record.
	 */
	protected String getID() {
		boolean[] shouldAddUser = new boolean[] { false };
		String ID = ProximiioStorage.getID(context, shouldAddUser);

		if (shouldAddUser[0])
			createUser(ID);

		return ID;
	}
}
