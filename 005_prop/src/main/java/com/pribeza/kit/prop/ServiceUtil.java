/*
 * Loads four property sets once, in the static initializer, and serves them through static getters
 * that never reload. Two come from the classpath resources META-INF/service.properties and
 * META-INF/app.properties. The other two are files on the local disk, whose paths depend on the OS
 * and on the app.id read from app.properties. The order is fixed: app properties load first, then
 * app.id is read, then the paths are built, and only then are the disk files read. A blank app.id
 * aborts initialization of the class.
 */
package com.pribeza.kit.prop;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ServiceUtil {
    private static final Logger log = LoggerFactory.getLogger(ServiceUtil.class);
    /**
     * The {app.id} placeholder is replaced in the static block; for example, app id "demo" gives
     * /data/appdatas/demo/server.properties.
     */
    private static final String UNIX_SERVER_SIDE_APP_CONFIG_PATH = "/data/appdatas/{app.id}/server.properties";
    private static final String WIN_SERVER_SIDE_APP_CONFIG_PATH = "C:/data/appdatas/{app.id}/server.properties";
    private static final String UNIX_SERVER_SIDE_CONFIG_PATH = "/data/appdatas/server.properties";
    private static final String WIN_SERVER_SIDE_CONFIG_PATH = "C:/data/appdatas/server.properties";
    /**
     * Stays null until the static block picks an OS-specific value; both disk loaders check for
     * null first.
     */
    private static String serverSideAppConfigPath;
    private static String serverSideConfigPath;
    private static Properties serviceProps;
    private static Properties appProps;
    private static Properties serverSideAppProps;
    private static Properties serverSideProps;
    private static final String appId;
    private static final String appName;

    static {
        initServiceProperties();
        initAppProperties();
        // These reads depend on initAppProperties having already run, so the two init calls above
        // must come first.
        appId = getAppProperty("app.id");
        appName = getAppProperty("app.name");

        String os = System.getProperty("os.name");
        log.info("OS Name: " + os);

        // Throwing here fails class initialization, so no getter of this class can be used after a
        // blank or missing app.id.
        if (StringUtils.isBlank(appId)) {
            throw new RuntimeException("appId can not be empty");
        }
        // The check ignores case, so an OS name such as "Windows 10" selects the C: paths; every
        // other OS name gets the Unix paths.
        if (os.toLowerCase().startsWith("win")) {
            log.info("read windows server side config file");
            if (appId != null) {
                // replaceAll treats its first argument as a regex, so the braces and dot are
                // escaped; the app id is the replacement string, where $ and \ are special.
                serverSideAppConfigPath = WIN_SERVER_SIDE_APP_CONFIG_PATH.replaceAll("\\{app\\.id\\}", appId);
                serverSideConfigPath = WIN_SERVER_SIDE_CONFIG_PATH;
            }
        } else {
            log.info("read unix server side config file");
            if (appId != null) {
                serverSideAppConfigPath = UNIX_SERVER_SIDE_APP_CONFIG_PATH.replaceAll("\\{app\\.id\\}", appId);
                serverSideConfigPath = UNIX_SERVER_SIDE_CONFIG_PATH;
            }
        }
        // Runs only after the path fields have been set by the OS branch above.
        initServerSideAppConfProperties();
        initServerSideConfProperties();
    }

    /**
     * If the resource is missing, serviceProps is left empty rather than null, so
     * getServiceProperty returns null for every name.
     */
    private static void initServiceProperties() {
        String file = "/META-INF/service.properties";
        URL fileURL = ServiceUtil.class.getResource(file);
        serviceProps = new Properties();
        if (fileURL != null) {
            try {
                serviceProps.load(ServiceUtil.class.getResourceAsStream(file));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void initAppProperties() {
        String file = "/META-INF/app.properties";
        URL fileURL = ServiceUtil.class.getResource(file);
        appProps = new Properties();
        if (fileURL != null) {
            try {
                appProps.load(ServiceUtil.class.getResourceAsStream(file));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void initServerSideAppConfProperties() {
        // The empty set is created before the null check, so getServerSideAppProperty always has a
        // map to query.
        serverSideAppProps = new Properties();
        if (serverSideAppConfigPath == null) {
            return;
        }
        File file = new File(serverSideAppConfigPath);
        // If the path is missing or is a directory, the set stays empty; read errors are
        // swallowed.
        if (file.exists() && file.isFile()) {
            try {
                serverSideAppProps.load(new FileInputStream(file));
                log.info("server side app config properties size: " + serverSideAppProps.stringPropertyNames().size());
            } catch (IOException e) {

            }
        }
    }

    private static void initServerSideConfProperties() {
        if (serverSideConfigPath == null) {
            return;
        }
        serverSideProps = new Properties();
        File file = new File(serverSideConfigPath);
        if (file.exists() && file.isFile()) {
            try {
                serverSideProps.load(new FileInputStream(file));
                log.info("server side config properties size: " + serverSideProps.stringPropertyNames().size());
            } catch (IOException e) {

            }
        }
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppName() {
        return appName;
    }

    public static String getServiceProperty(String name) {
        return serviceProps.getProperty(name);
    }

    /**
     * Returns null for any key absent from META-INF/app.properties; the static block relies on
     * this for app.id.
     */
    public static String getAppProperty(String name) {
        return appProps.getProperty(name);
    }

    public static String getServerSideAppProperty(String name) {
        return serverSideAppProps.getProperty(name);
    }

    public static String getServerSideProperty(String name) {
        return serverSideProps.getProperty(name);
    }
}
