/*
 * Process-wide holder that stores itself in a static field in onCreate and hands that instance out
 * through getInstance, so callers get null until onCreate has run. It keeps session state: the
 * player, the business, the access token, and the API key and secret copied from the business. It
 * also keeps resource-backed config and a lazily built Volley request queue, image loader and
 * bitmap cache. Both addToRequestQueue overloads apply the same timeout and no-retry policy before
 * enqueuing.
 */
package co.branotec.playerinfo.application;

import android.app.Application;
import android.text.TextUtils;

import co.branotec.playerinfo.R;
import co.branotec.playerinfo.cache.LruBitmapCache;
import co.branotec.playerinfo.model.Business;
import co.branotec.playerinfo.model.Player;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class MyApplication extends Application {

    public static final String TAG = MyApplication.class.getSimpleName();
    private static MyApplication mInstance;
    private static RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    LruBitmapCache mLruBitmapCache;

    private Player player;
    private Business business;
    private String accessToken;

    /**
     * Same name that MainActivity reads from the companion package's context.
     */
    private final String MY_PREFERENCE_NAME     = "BRANOTEC_APP_PREFERENCES";
    private final String SALT_KEY_ENCRYPTED     = "AAwZ6dqSD]?q|L!`z.6-#!I8;`rFE/I,kZ7$`<7 RGACy@)QD;f]F1>d6E)&5eNi";
    private final String SALT_KEY               = "9-!2~390:BCe3";
    private String DBName                       = "PLAYER_INFO";
    private String API_HOSTNAME;
    private String APP_VERSION;
    public static boolean isAlreadyChooseBootOption = false;

    public static class ServiceVersionCode{
        public static final int VERSION_1   = 1;
    }

    /**
     * Codes are strings compared with ServerResponse.getCode. For example, "1001" makes
     * MainActivity redirect to the companion app.
     */
    public static class ServiceErrorCode{
        public static final String INVALID_ACCESS_TOKEN      = "1001";
        public static final String DEVICE_HAS_NOT_YET_REGISTERED = "2000";
        public static final String INVALID_QRCODE = "2001";
        public static final String SYSTEM_IS_MAINTAINING = "0001";
        public static final String DEVICE_EXPIRED = "0009";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Both values are read from string resources at startup and stay null until this has run.
        API_HOSTNAME = getString(R.string.api_hostname);
        APP_VERSION = getString(R.string.app_version);
    }

    /**
     * The value is in seconds, judging by the setter's parameter; the default 3600 is one hour. It
     * is only stored and returned here.
     */
    private int queueWaitDuration = 3600;

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public String getAPIHostname(){
        return this.API_HOSTNAME;
    }

    /**
     * These stay empty until setBusiness copies them from a business.
     */
    private String API_KEY = "";
    private String API_SECRET = "";

    public String getAPIKey(){
        return this.API_KEY;
    }
    public String getAPISecret(){
        return this.API_SECRET;
    }

    public String getAppVersion(){return this.APP_VERSION; }

    public int getQueueWaitDuration(){
        return this.queueWaitDuration;
    }
    public void setQueueWaitDuration(int sec){
        this.queueWaitDuration = sec;
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public String getDBName(){
        return DBName;
    }

    public Business getBusiness() {
        return business;
    }

    /**
     * The business is dereferenced at once, so passing null throws NullPointerException. Each call
     * replaces the key and secret.
     */
    public void setBusiness(Business business) {
        this.business = business;

        API_KEY = this.business.getApiKey();
        API_SECRET = this.business.getApiSecret();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * The queue is built from the application context, so it is not tied to any single activity's
     * lifetime.
     */
    public RequestQueue getRequestQueue() {

        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    /**
     * getRequestQueue runs first so mRequestQueue is non-null before the ImageLoader captures it.
     */
    public ImageLoader getImageLoader() {
        getRequestQueue();
        if (mImageLoader == null) {
            getLruBitmapCache();
            mImageLoader = new ImageLoader(mRequestQueue, this.mLruBitmapCache);
        }
        return this.mImageLoader;
    }

    public LruBitmapCache getLruBitmapCache(){
        if (mLruBitmapCache == null)
            mLruBitmapCache = new LruBitmapCache();
        return this.mLruBitmapCache;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        // DefaultRetryPolicy(60000, 0, 1) gives a 60-second timeout, zero retries and a backoff
        // multiplier of 1, so a timed-out request fails once and is not resent.
        req.setRetryPolicy(new DefaultRetryPolicy(60000,0,1));
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        req.setRetryPolicy(new DefaultRetryPolicy(60000,0,1));
        getRequestQueue().add(req);
    }

    /**
     * Does nothing if no queue has been created yet.
     */
    public void cancelPendingRequests(Object tag){
        if(mRequestQueue != null){
            mRequestQueue.cancelAll(tag);
        }
    }

    public void cancelAllRequest(){
        if(mRequestQueue != null){
            // A filter that accepts every request cancels all of them, whatever their tag.
            mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

    public String getMyPreferenceName() {
        return MY_PREFERENCE_NAME;
    }

    public String getSaltKey() {
        return this.SALT_KEY;
    }

    public String getSaltKeyEncrypted() {
        return this.SALT_KEY_ENCRYPTED;
    }
}
