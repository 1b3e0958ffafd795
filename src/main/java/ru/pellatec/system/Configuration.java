/*
 * Holds the app-wide state of the one open map town and the settings that locate towns and server
 * endpoints, all reached through static methods over a single eagerly created instance. init reads
 * the bundled application XML once to build the update and download endpoints, the optional single
 * town id and the default towns folder. The public loadTown variants store the town's folder name
 * as the last town in private preferences and hand off to one private loader. That loader, under a
 * lock on the instance, marks the town chosen and loading. Then, on a pool thread, it prepares the
 * town database, helpers, pin and chain sources and map geometry, notifies listeners and opens an
 * activity. Other methods scan the towns folder for directories holding town.bin and answer
 * questions about the chosen town, its database and its server address.
 */
package ru.pellatec.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.caucho.hessian.client.HessianProxyFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import ru.pellatec.Mobile4geo;
import ru.pellatec.R;
import ru.pellatec.impl.NotATownException;
import ru.pellatec.impl.TownDescriptor;
import ru.pellatec.impl.brothers.BrotherChainsState;
import ru.pellatec.impl.brothers.BrotherChainsStateDb;
import ru.pellatec.impl.brothers.BrotherChainsStateFile;
import ru.pellatec.impl.database.DatabaseHelper;
import ru.pellatec.impl.database.DatabaseWrapper;
import ru.pellatec.impl.queries.CheckConfigPresentQuery;
import ru.pellatec.impl.queries.ConfigQuery;
import ru.pellatec.impl.queries.CountryPhoneCodeByTownIdQuery;
import ru.pellatec.impl.queries.IsTableExistsQuery;
import ru.pellatec.impl.queries.factory.QueryFactory;
import ru.pellatec.impl.queries.i18n.I18nHelper;
import ru.pellatec.impl.search.i18n.FtsManager;
import ru.pellatec.impl.style.Map;
import ru.pellatec.indexscreen.IndexActivity;
import ru.pellatec.jni.Database;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.spatial.geometry.GeometryLoader;
import ru.pellatec.spatial.geometry.SpatialDataBuilder;
import ru.pellatec.view.impl.pins.PinHash;
import ru.pellatec.view.impl.pins.PinHashDB;
import ru.pellatec.view.impl.pins.PinHashFile;
import ru.pellatec.view.impl.render.ViewTransformation;
import ru.cyneza.photos.PhotoServiceV5;

/**
 * Not instantiable from outside; every static accessor goes through the single instance field, so
 * all callers share one chosen town, database wrapper and map.
 */
public final class Configuration {
	
	/**
	 * Nanoseconds spent on the spatial reset, style read and geometry load of the latest town
	 * load; set on the loader thread just before listeners are told.
	 */
	private long loadingTime;
    /**
     * Stays "+7" until a load finishes its database step, and falls back to it whenever the chosen
     * town's code is blank.
     */
    private String chosenTownCountryPhoneCode = DEFAULT_COUNTRY_PHONE_CODE;
	private final DatabaseWrapper dataBase = new DatabaseWrapper();
    /**
     * Copy-on-write so the loader thread iterates a snapshot while other threads may add
     * listeners; nothing here removes them.
     */
    private final List<TownListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Replaced on every load: file-backed when the town folder has organization.bin,
     * database-backed otherwise; null before the first load reaches that step.
     */
    private PinHash pinHash;
    private BrotherChainsState brotherChainsState;
    private Map map = new Map();
    private static final int MILLISECONDS_IN_SECOND = 1000;
    private static final String TOWNS_FOLDER_KEY = "townsFolder";
    /**
     * These endpoint strings stay null until init runs, so their getters are only meaningful after
     * it.
     */
    private static String DOWNLOAD_SCRIPT;
    private static String UPDATE_SCRIPT;
    private static String UPDATE_URL;
    private static String APK_URL;
    private static String SUMMARY_SCRIPT;
	/**
	 * Zero unless init found a bundle other than ru.pellatec.
	 */
	private static long SINGLE_TOWN_ID;
    private static final String LAST_TOWN_KEY = "lastTown";

    private static final String CONFIGURATION_PARAMETERS = "CONFIGURATION_PARAMETERS";
    static final String WEB_SERVICES_PATH = "geoserver/remoting/PhotoServiceV5";
    private static final String PROTOCOL_PARAM = "protocol";
    private static final String DOMAIN_PARAM = "domain";
    private static final String WEBSERVICES_URL_TEMPLATE = "%s://webservices.%s/";
    private static final String DEFAULT_SERVER_PROTOCOL = "http";
    private static final String DEFAULT_SERVER_DOMAIN = "mapservice.example";
    private static final String DEFAULT_COUNTRY_PHONE_CODE = "+7";
    private static final String INSTALLING_TOWNS_FOLDER_NAME = "installingTowns";
    private static final String MOTORCAR_ROUTE_FILES_FOLDER_NAME = "routing_motorcar";
    private static final String PUBLIC_TRANSPORT_ROUTE_FILES_FOLDER_NAME = "transport";
    private static final String TOWN_BIN = "town.bin";
    private static FtsManager ftsManager;

    private static boolean isMotorcarAvaliable;
	private static boolean isPublicAvaliable;
	/**
	 * Set when a load starts, not when it ends, and unlike chosenTown it is not cleared if the
	 * load fails.
	 */
	private static long lastLoadedTownId;
    
	/**
	 * Fallback for the towns folder preference; init replaces it with a folder named after the
	 * application id on external storage.
	 */
	private static String DEFAULT_TOWNS_FOLDER = new File(
			Environment.getExternalStorageDirectory(), "hercegnovi").toString();

    /**
     * Set as soon as a load is accepted, before its data is ready, so isTownChosen can be true
     * while isLoading is also true.
     */
    private TownDescriptor chosenTown = null;

    private static Configuration instance = new Configuration();

    private static final HessianProxyFactory PROXY_FACTORY = new HessianProxyFactory();

    static {
        // The 7000 ms read timeout applies to every photo service proxy made by this shared
        // factory.
        PROXY_FACTORY.setReadTimeout(7000);
    }

    
    private Configuration() {
	}

    /**
     * Must run once before the update, download or summary URLs are read. Any parse, XPath or
     * number error becomes a RuntimeException, and the raw stream is closed in every case.
     */
    public static void init(Context context) {
    	InputStream stream = context.getResources().openRawResource(R.raw.application);
    	XPath xpath = XPathFactory.newInstance().newXPath();
        
    	try {
	    	InputSource inputSource = new InputSource(stream);
			Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputSource);
				
			String updateServer = (String) xpath.evaluate("/application/updateServer", dom, XPathConstants.STRING);
			String id = (String) xpath.evaluate("/application/id", dom, XPathConstants.STRING);
			String packageName = (String) xpath.evaluate("/application/bundle", dom, XPathConstants.STRING);
			
			// Drops one trailing slash so the joins below give a single separator; for example
			// "srv/" becomes "srv" and UPDATE_SCRIPT becomes "srv/android/update.php?".
			if (updateServer.endsWith("/")) {
				updateServer = updateServer.substring(0, updateServer.length() - 1);
			}
			
			UPDATE_SCRIPT = String.format("%s/android/update.php?", updateServer);
			DOWNLOAD_SCRIPT = String.format("%s/android/download.php?", updateServer);
			UPDATE_URL = String.format("%s/android/%s.json", updateServer, id);
			APK_URL = String.format("%s/android/%s.apk", updateServer, id);
			SUMMARY_SCRIPT = String.format("%s/android/summary.php?", updateServer);
				
			// Only builds whose bundle is not "ru.pellatec" read a town id. Otherwise SINGLE_TOWN_ID
			// stays 0. A missing or non-numeric townId makes parseLong throw, which ends up in the
			// RuntimeException below.
			if (!packageName.trim().equalsIgnoreCase("ru.pellatec")) {
				SINGLE_TOWN_ID = Long.parseLong((String)xpath.evaluate("/application/townId", dom, XPathConstants.STRING));
			}
			
			DEFAULT_TOWNS_FOLDER = new File(Environment.getExternalStorageDirectory(), id).toString();
				
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				Log.e("4geo", e.getMessage());
			}
		}
	}
    
    public static Configuration getInstance() {
        return instance;
    }

    public static FtsManager getFtsManager() {
        return ftsManager;
    }

    /**
     * Ignored while a load runs, so the town that load is filling stays chosen.
     */
    public static void resetTown() {
    	if (instance.loading) {
    		return;
    	}
    	
    	instance.chosenTown = null;
    }

    /**
     * Rereads town.bin from the chosen town's folder and, if it still parses, clears chosenTown so
     * the loader's equality check does not refuse the same town. The reload goes through the
     * two-argument loadTown, so it also stores the last town and finishes on IndexActivity.
     */
    public static void reloadCurrentTown(Context context) {
        if (instance.chosenTown != null) {
            TownDescriptor townDescriptor = null;

            try {
                townDescriptor = new TownDescriptor(new File(instance.chosenTown.getTownDirectory(), TOWN_BIN));
            } catch (NotATownException e) {
                logNotATownError(e);
            }

            if (townDescriptor != null) {
                instance.chosenTown = null;
                loadTown(context, townDescriptor);
            }
        }
    }

    private static void logNotATownError(NotATownException e) {
        Log.e("4geo", "The File is not a town!\nThe File path: " +
                instance.chosenTown.getTownDirectory() + "Exception stack trace:\n" + Log.getStackTraceString(e));
    }

    public static DatabaseWrapper getDatabaseWrapper() {
    	return instance.dataBase;
    }
    
	/**
	 * Replaced by a new Map during each load, so a reference taken earlier keeps the previous
	 * town's data.
	 */
	public static Map getMap() {
		return instance.map;
	}

    public static BrotherChainsState getBrotherChainsState() {
        return instance.brotherChainsState;
    }
    
	public static String getUpdateScript() {
		return UPDATE_SCRIPT;
	}
	
	public static String getDownloadScript() {
		return DOWNLOAD_SCRIPT;
	}
	
	public static String getUpdateInfoUrl() {
		return UPDATE_URL;
	}
	
	public static long getSingleTownId() {
		return SINGLE_TOWN_ID;
	}

	public static String getApkUrl() {
		return APK_URL;
	}

	/**
	 * The summary entries of an organization of the chosen town, a JSON array.
	 */
	public static String getOrganizationSummaryUrl(long organizationId) {
		// For example, with town id 5 and organization 42 this appends "town=5&organization=42" to
		// the summary script; a town must be chosen.
		return SUMMARY_SCRIPT + "town=" + getChosenTown().getTownId() + "&organization=" + organizationId;
	}
	
    /**
     * Volatile so unsynchronized readers such as resetTown see the loader's update; writes happen
     * under the instance lock.
     */
    private volatile boolean loading;

    /**
     * Returns false without doing anything when a load is running or the descriptor equals the
     * chosen town. Otherwise it claims the slot and returns true at once while the work continues
     * on the pool. onFinishActivity may be null for a load that opens nothing, and action is set
     * on the intent only when given.
     */
    private boolean loadTown(final Context context,
                             TownDescriptor descriptor, 
                             final Class<? extends Activity> onFinishActivity,
                             final String action) {
        synchronized (instance) {
            if (loading) {
                return false;
            }

            if (descriptor.equals(chosenTown)) {
                return false;
            }

            // These writes share the lock with the checks above, so two callers cannot both pass
            // the loading test and start parallel loads.
            lastLoadedTownId = descriptor.getTownId();
            chosenTown = descriptor;
            loading = true;
        }

        final File directory = descriptor.getTownDirectory();
        final long townId = descriptor.getTownId();

        // A load that fails is no longer running and leaves no town chosen.
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                // The database is prepared first because the phone code lookup on the next line
                // queries it through DatabaseHelper.
                dataBase.prepare(new File(directory, "db"), townId);
                // getCountryPhoneCode reads chosenTown, which already holds this descriptor.
                chosenTownCountryPhoneCode = getCountryPhoneCode();
                QueryFactory.configure();
                I18nHelper.configure();
                WorldOffset.configure();

                final Context appContext = Mobile4geo.getAppContext();
				ftsManager = new FtsManager(appContext.getResources(), R.raw.fts, DatabaseHelper.instance());


				File franchisesFile = new File(directory, "organization.bin");
                if (franchisesFile.exists()) {
                    pinHash = new PinHashFile(franchisesFile);
                } else {
                    pinHash = new PinHashDB();
                }

                final File chainsFile = new File(directory, "chains.bin");
                if (chainsFile.exists()) {
                    brotherChainsState = new BrotherChainsStateFile(chainsFile);
                } else {
                    brotherChainsState = new BrotherChainsStateDb();
                }

                long start = System.nanoTime();

                // The spatial data is reset and a fresh Map is built from the layers style before
                // the geometry loader fills it.
                SpatialDataBuilder.reset();

                map = new Map();
                InputStream stream = appContext.getResources()
                        .openRawResource(R.raw.layers);

                map.readStyle(stream);
                try {
                    stream.close();
                } catch (Exception e) {
                }

                // A geometry I/O error is only printed; the load still counts as finished and
                // listeners are still told.
                try {
                    new GeometryLoader(new File(directory, "gis.geometry.bin"),
                            new File(directory, "gis.geometry.bin.tree"), map);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                loadingTime = System.nanoTime() - start;

                // Integer division truncates: 2,700,000,000 ns prints as 2 s.
                System.out.println("Geometry load time: "
                        + (loadingTime / 1000 / 1000 / 1000) + " s.");

                // Listeners run on the loader thread before loading is cleared, so isLoading is
                // still true inside them.
                fireTownGeometryLoaded();

                synchronized (instance) {
                    loading = false;
                }

                if (onFinishActivity != null) {
                    Intent intent = new Intent();
                    intent.setClass(context, onFinishActivity);
                    if (action != null) {
                        intent.setAction(action);
                    }

                    context.startActivity(intent);
                }
            }
        }, null, new ThreadPool.AsyncResult<Exception>() {
            @Override
            public void completeWith(Exception e) {
                // run clears loading before it ends, so this resets the choice only when loading
                // is still set, that is when run stopped before that point.
                synchronized (instance) {
                    if (loading) {
                        chosenTown = null;
                        loading = false;
                    }
                }
            }
        });

        return true;
    }

    private static String getCountryPhoneCode() {
        TownDescriptor townDescriptor = getChosenTown();
        if (townDescriptor == null) {
            return DEFAULT_COUNTRY_PHONE_CODE;
        }

        long townId = townDescriptor.getTownId();
        // Queries the database prepared for the chosen town; a blank or null result falls back to
        // "+7".
        String countryCode = DatabaseHelper.executeOne(new CountryPhoneCodeByTownIdQuery(townId), String.class);
        return StringUtils.isBlank(countryCode) ? DEFAULT_COUNTRY_PHONE_CODE : countryCode;
    }

    public static boolean isLoading() {
        synchronized (instance) {
            return instance.loading;
        }
    }

    public static long getLoadingTime() {
        return instance.loadingTime;
    }

    public static void addTownListener(TownListener listener) {
        instance.listeners.add(listener);
    }

    private void fireTownGeometryLoaded() {
        for (TownListener listener : listeners) {
            listener.onTownGeometryLoaded();
        }
    }

	public static PinHash getPinHash() {
		return instance.pinHash;
	}

	public static boolean isTownChosen() {
        return instance.chosenTown != null;
    }

    /**
     * Resolves the stored last town name under the towns folder and loads it, opening MapActivity
     * at the last position. Returns false when the folder is gone, has no valid town.bin, or the
     * loader refuses.
     */
    public static boolean loadLastTown(Context context) {
        SharedPreferences settings = getDefaultSharedPreferences();
        File town = getLastTown(settings);

        if (town.exists()) {
            try {
                TownDescriptor td = new TownDescriptor(new File(town, TOWN_BIN));
                return instance.loadTown(context, td, MapActivity.class,
                        MapActivity.INTENT_SHOW_LAST_POSITION);
            } catch (NotATownException e) {
                return false;
            }
        }

        return false;
    }

    public static File getLastTown(SharedPreferences settings) {
        File townsFolder = getTownsFolder(settings);
        // Never null, even when no name is stored, unlike the no-argument overload.
        return new File(townsFolder, settings.getString(LAST_TOWN_KEY, ""));
    }

	public static File getLastTown() {
		SharedPreferences settings = getDefaultSharedPreferences();
		File townsFolder = getTownsFolder(settings);
		String townName = settings.getString(LAST_TOWN_KEY, "");
		// Null when no last town has been stored.
		return townName.equals("") ? null : new File(townsFolder, townName);
	}
	
    public static File getTownsFolder(SharedPreferences settings) {
        String path = settings.getString(TOWNS_FOLDER_KEY, DEFAULT_TOWNS_FOLDER);
        return new File(path);
    }

	public static File getTownsFolder() {
		return getTownsFolder(getDefaultSharedPreferences());
	}

    /**
     * Uses the same preference as getTownsFolder, with an installingTowns child that is created on
     * first request; a failed mkdirs is not reported.
     */
    public static File getInstallingTownsFolder(SharedPreferences settings) {
        String path = settings.getString(TOWNS_FOLDER_KEY, DEFAULT_TOWNS_FOLDER);
        File answer = new File(path, INSTALLING_TOWNS_FOLDER_NAME);

        if (!answer.exists()) {
            answer.mkdirs();
        }

        return answer;
    }

	public static File getInstallingTownsFolder() {
		return getInstallingTownsFolder(getDefaultSharedPreferences());
	}
	
	public static SharedPreferences getDefaultSharedPreferences() {
        return Mobile4geo.getAppContext().getSharedPreferences(CONFIGURATION_PARAMETERS, Context.MODE_PRIVATE);
    }

    public static String getChosenTownCountryPhoneCode() {
        return instance.chosenTownCountryPhoneCode;
    }

    public static List<TownDescriptor> searchForTowns(File root) {
        return searchForTowns(root, new ArrayList<TownDescriptor>());
    }

    /**
     * Depth-first: a directory whose town.bin parses is added and not searched further, and any
     * other directory is searched recursively. Plain files and the root's own town.bin are not
     * checked, and order follows listFiles, which does not sort.
     */
    private static List<TownDescriptor> searchForTowns(File root, List<TownDescriptor> list) {
        if (root.exists()) {
            File[] files = root.listFiles();
            if (files != null) {
                for (File isTown : files) {
                    if (isTown.isDirectory()) {
                        try {
                            list.add(new TownDescriptor(new File(isTown, TOWN_BIN)));
                        } catch (NotATownException e) {
                            searchForTowns(isTown, list);
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * Matches on the town folder's own name, not its path, and returns the first hit in scan order
     * or null.
     */
    public static TownDescriptor searchForTown(File root, String name) {
        List<TownDescriptor> towns = searchForTowns(root);
        for (TownDescriptor town : towns) {
            if (town.getTownDirectory().getName().equals(name)) {
                return town;
            }
        }

        return null;
    }

    public static void setTownsFolder(File folder) {
        SharedPreferences settings = getDefaultSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        // Stored as an absolute path; commit writes synchronously before returning.
        editor.putString(TOWNS_FOLDER_KEY, folder.getAbsoluteFile().toString());
        editor.commit();
    }

    /**
     * Opens IndexActivity when the load finishes.
     */
    public static boolean loadTown(Context context, TownDescriptor town) {
        return loadTown(context, town, IndexActivity.class);
    }

    public static boolean loadTown(Context context, TownDescriptor town, Class<? extends Activity> onFinishActivity) {
        SharedPreferences settings = getDefaultSharedPreferences();
        SharedPreferences.Editor preferences = settings.edit();
        // The last town is stored even when the loader then refuses the request.
        preferences.putString(LAST_TOWN_KEY, town.getTownDirectory().getName());
        preferences.commit();

        return instance.loadTown(context, town, onFinishActivity, null);
    }

    /**
     * Scans the towns folder for a descriptor with this id; when none matches, nothing is stored
     * and false is returned.
     */
    public static boolean loadTown(Context context, long townId) {
        SharedPreferences settings = getDefaultSharedPreferences();
        List<TownDescriptor> towns = searchForTowns(getTownsFolder(settings));
        for (TownDescriptor town : towns) {
            if (town.getTownId() == townId) {
                SharedPreferences.Editor preferences = settings.edit();
                preferences.putString(LAST_TOWN_KEY, town.getTownDirectory().getName());
                preferences.commit();

                return instance.loadTown(context, town, MapActivity.class,
                        MapActivity.INTENT_SHOW_LAST_POSITION);
            }
        }

        return false;
    }

    /**
     * Stores the last town and loads without starting any activity afterwards.
     */
    public static boolean loadTownQuietly(Context context, TownDescriptor town) {
        SharedPreferences settings = getDefaultSharedPreferences();
        SharedPreferences.Editor preferences = settings.edit();
        preferences.putString(LAST_TOWN_KEY, town.getTownDirectory().getName());
        preferences.commit();

        return instance.loadTown(context, town, null, null);
    }

    public static TownDescriptor getChosenTown() {
        return instance.chosenTown;
    }

    public static boolean showCompass() {
        return ViewTransformation.isAcceptSource(ViewTransformation.COMPASS_SOURCE);
    }

    public static boolean followGPS() {
        return ViewTransformation.isAcceptSource(ViewTransformation.GPS_SOURCE);
    }

    /**
     * Fills the template with getProtocol and getDomain and appends WEB_SERVICES_PATH. Both read
     * through DatabaseHelper, so they depend on the database currently prepared. A malformed URL
     * becomes IllegalArgumentException.
     */
    public static PhotoServiceV5 getPhotoServiceV5(long townId) {
        try {
            String baseUrl = String.format(WEBSERVICES_URL_TEMPLATE, getProtocol(), getDomain());
			return (PhotoServiceV5) PROXY_FACTORY.create(PhotoServiceV5.class, baseUrl + WEB_SERVICES_PATH,
					Configuration.class.getClassLoader());
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The first query decides whether config values are present; only then is the protocol value
     * read, otherwise "http" is used.
     */
    public static String getProtocol() {
        return DatabaseHelper.executeOne(new CheckConfigPresentQuery(), Boolean.class)
                ? DatabaseHelper.executeOne(new ConfigQuery(PROTOCOL_PARAM), String.class) : DEFAULT_SERVER_PROTOCOL;
    }

    /**
     * Same pattern as getProtocol for the domain parameter, with DEFAULT_SERVER_DOMAIN as the
     * fallback.
     */
    public static String getDomain() {
        return DatabaseHelper.executeOne(new CheckConfigPresentQuery(), Boolean.class)
                ? DatabaseHelper.executeOne(new ConfigQuery(DOMAIN_PARAM), String.class) : DEFAULT_SERVER_DOMAIN;
    }

    /**
     * False when no town is chosen; otherwise TownsToolkit decides by town id.
     */
    public static boolean isNumberOfFloorsAllowedToBeShown() {
        return instance != null && instance.chosenTown != null
                && TownsToolkit.isAllowedToShowNumberOfFloors(instance.chosenTown.getTownId());
    }

    /**
     * Returns "0.0" when the package info cannot be read.
     */
    public static String getApplicationVersion() {
        String version = "0.0";

        try {
            Context appContext = Mobile4geo.getAppContext();
            version =
                    appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // the default version is returned
        }

        return version;
    }

    /**
     * Calls prepare on the same wrapper the loader uses, pointed at that town's db folder. A
     * missing db_version table, or any Throwable along the way, counts as corruption. A town id
     * not found under the towns folder gives false.
     */
    public boolean isTownDatabaseCorrupted(long townId) {
        try {
            TownDescriptor td = townDescriptorById(townId);
            if (td != null && dataBase != null) {
                dataBase.prepare(new File(td.getTownDirectory(), "db"), townId);
                boolean tableNotFound = !DatabaseHelper.executeOne(new IsTableExistsQuery("db_version"));

                if (tableNotFound) {
                    // On the missing-table path the native database is disconnected before
                    // corruption is reported.
                    Database.disconnect();
                    return true;
                }
            }
        } catch (Throwable e) {
            Log.w("4geo", "Database is corrupted, cause: " + e.getMessage());
            Log.d("4geo", e.getMessage(), e);
            return true;
        }

        return false;
    }

    /**
     * Rescans the whole towns folder tree on each call; null when no id matches.
     */
    private TownDescriptor townDescriptorById(long townId) {
        List<TownDescriptor> towns = searchForTowns(getTownsFolder(getDefaultSharedPreferences()));
        for (TownDescriptor townDescriptor : towns) {
            if (townDescriptor.getTownId() == townId) {
                return townDescriptor;
            }
        }

        return null;
    }

    /**
     * Needs a chosen town; the folder's existence is not checked.
     */
    public static File getChosenTownMotorcarRouteFilesFolder() {
        return new File(instance.chosenTown.getTownDirectory(), MOTORCAR_ROUTE_FILES_FOLDER_NAME);
    }

    public static File getChosenTownPublicTransportRouteFilesFolder() {
        return new File(instance.chosenTown.getTownDirectory(), PUBLIC_TRANSPORT_ROUTE_FILES_FOLDER_NAME);
    }

    /**
     * These flags are set only through the setters below and are not touched by town loading.
     */
    public static boolean isMotorcarAvaliable() {
        return isMotorcarAvaliable;
    }

    public static void setMotorcarAvaliable(boolean avaliability) {
        isMotorcarAvaliable = avaliability;
    }

    public static boolean isPublicAvaliable() {
        return isPublicAvaliable;
    }

    public static void setPublicAvaliable(boolean avaliability) {
        isPublicAvaliable = avaliability;
    }

    public static long getLastLoadedTownId() {
        return lastLoadedTownId;
    }
}
