package ru.evrivia.sdk;

public class SdkConstants {
    /**
     * 14400000 ms is 4 hours.
     */
    public static final long CACHE_TTL_MS = 14400000L;
    public static final int MAX_TIMEOUT_SECONDS = 120;
    public static final int RETRY_DELAY_SECONDS = 30;

    public static final int PLAYBACK_TIMEOUT_SECONDS = 30;

	//<editor-fold desc="Server parameters" defaultstate="expanded">
    public static final String BASE_URL = "https://adv.adserver.example";

    public static final String VAST_PATH = "/vast";
    public static final String TIMEOUT_PATH = "/timeout";
    public static final String APP_DATA_PATH = "/appdata/";
    public static final String DSP_DUMP_PATH = "/dspdump/";
    public static final String EXT_IMPRESSIONS_PATH = "/extimprssions/";

    /**
     * Headers
     */
    public static final String KEY_CONTEXT = "c";
    /**
     * These short keys are sent to the server, so their values must stay as the server expects
     * them.
     */
    public static final String KEY_SITE = "site";
    public static final String KEY_FORMAT = "ft";
    public static final String KEY_VERSION = "v";
    public static final String KEY_APP_ID = "aid";
    public static final String KEY_ACTION = "a";
    public static final String KEY_LATITUDE = "lt";
    public static final String KEY_LONGITUDE = "lg";
    public static final String KEY_SIZE = "s";
    public static final String KEY_REQUEST_ID = "rid";
    public static final String KEY_SOURCE = "src";
    /**
     * NETWORK_WIFI and NETWORK_GSM are values sent under a key, not keys.
     */
    public static final String NETWORK_WIFI = "wifi";
    public static final String NETWORK_GSM = "gsm";
    public static final String KEY_NO_BANNER = "nobanner";
    public static final String KEY_SECONDS = "sec";
    public static final String KEY_URL = "u";
    //</editor-fold>

    //<editor-fold desc="Advertising" defaultstate="expanded">
    /**
     * Advertising defaults.
     */
    public final static int DEFAULT_WIDTH = 300;
    public final static int DEFAULT_HEIGHT = 300;
    //</editor-fold>

	//<editor-fold desc="Connection" defaultstate="expanded">
	/**
	 * Connection related parameters.
	 */
	public final static Integer CONNECT_TIMEOUT_MS = 1500;
	/**
	 * Connecting may take 1.5 s and reading may take 10 s.
	 */
	public final static Integer READ_TIMEOUT_MS = 10000;
	public static final Integer LOAD_TIMEOUT_MS = 3000;
	public static final Integer MAX_REDIRECTS = 20;
	/**
	 * 3000 ms is 3 seconds.
	 */
	public final static Integer SHOW_DELAY_MS = 3000;
	//</editor-fold>

	//<editor-fold desc="Cache directories" defaultstate="expanded">
	public static final String MEDIA_CACHE_DIR = "media_cache";
	public static final String DEVICE_LOG_DIR = "device_log";
	//</editor-fold>

	//<editor-fold desc="Flags" defaultstate="expanded">
	public final static boolean LOGGING_ENABLED = false;
    public final static boolean TEST_MODE = false;
	//</editor-fold>

    //<editor-fold desc="Extra Key Constants" defaultstate="expanded">
	/**
	 * Extra key constants
	 */
    public static String EXTRA_VAST_MODEL = "ru.evrivia.sdk.vastModel";
    /**
     * EvriviaVideoAd writes the intent with these keys and FullScreenVideoActivity reads it with
     * the same ones, so both sides must share them.
     */
    public static String EXTRA_AD_UNIT_ID = "ru.evrivia.sdk.adUnitId";
    public static String EXTRA_REQUEST_ID = "ru.evrivia.sdk.requestId";
    /**
     * When this extra is absent, the player activity starts at position 0.
     */
    public static String EXTRA_PLAYER_POSITION = "ru.evrivia.sdk.player.position";
    //</editor-fold>

}
