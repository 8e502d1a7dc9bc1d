/*
 * Loads the application's configuration once into one shared Properties store and answers lookups
 * from it. initializeProperties resolves the environment name, app id and cluster. It then copies
 * the given local properties, or reads the "application" namespace and each listed Apollo
 * namespace, keeping the first value seen for each key, and runs the matching pattern processors
 * over the loaded keys. Outside the local environment, an Apollo listener per namespace writes
 * changed values back into the store, refreshes registered DynamicPropAccessor beans and runs
 * callbacks kept per namespace, property name and bean id. Static accessors go through
 * getInstance, which creates and initializes the instance lazily.
 */
package com.pribeza.kit.prop;

import com.ctrip.framework.apollo.Config;
import com.ctrip.framework.apollo.ConfigChangeListener;
import com.ctrip.framework.apollo.ConfigService;
import com.ctrip.framework.apollo.model.ConfigChangeEvent;
import com.google.common.collect.Lists;
import com.pribeza.kit.prop.annotation.DynamicPropAccessor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * 读取配置文件
 *
 */
public class PropConfig {

    private static final Logger log = LoggerFactory.getLogger(PropConfig.class);

    /**
     * Guards initializeProperties so that loading runs only once per class, even if several
     * instances call it.
     */
    private final static AtomicBoolean INITIALIZED = new AtomicBoolean(false);
    /**
     * Ensures the configuration banner is logged at most once.
     */
    private final static AtomicBoolean PRINTED = new AtomicBoolean(false);
    /**
     * Lets only the first mergeLocalConfigSource call take effect; in the local environment it
     * also gates printing.
     */
    private final static AtomicBoolean MERGED = new AtomicBoolean(false);

    /**
     * 未指定BeanId的回调方法的序号, 各自保存不被覆盖
     */
    private final static AtomicInteger CALLBACK_SEQ = new AtomicInteger();

    /**
     * Environment Key
     */
    private final static String ENV_KEY = "env";

    /**
     * 系统的应用ID
     */
    private final static String APP_ID = "app.id";
    /**
     * Resolved through the priority chain and copied into system properties only when it is
     * non-empty.
     */
    private final static String APOLLO_CLUSTER = "apollo.cluster";
    /**
     * 服务所依赖的配置命名空间
     */
    private final static String NAMESPACES_KEY = "app.namespaces";
    /**
     * 系统默认配置命名空间
     */
    private final static String NAMESPACE_APPLICATION = "application";

    /**
     * 系统环境变量: local (支持本地开发环境)
     */
    public static final String ENV_LOCAL = "local";

    /**
     * 系统环境变量: test
     */
    public static final String ENV_TEST = "test";

    /**
     * 系统环境变量: pre
     */
    public static final String ENV_PRE = "pre";

    /**
     * 系统环境变量: prod
     */
    public static final String ENV_PROD = "prod";

    /**
     * Apollo环境变量: fat
     */
    private final static String APOLLO_FAT = "fat";

    /**
     * Apollo环境变量: uat
     */
    private final static String APOLLO_UAT = "uat";

    /**
     * Apollo环境变量: pro
     */
    private final static String APOLLO_PRO = "pro";

    /**
     * Assigned both by getInstance and by initializeProperties itself; it is volatile so the
     * double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile PropConfig propConfig;

    private volatile ConfigurableEnvironment environment;

    /**
     * The merged store: during loading the first writer of a key wins. It is replaced with a fresh
     * Properties at the start of initializeProperties.
     */
    private Properties props = new Properties();

    /**
     * Describes where the loaded values came from; read only when the banner is printed.
     */
    private ConfigMeta meta;

    /**
     * <PropName,Namespace>
     */
    private Map<String, String> namespaceMap = new HashMap<String, String>();

    /**
     * 属性变动回调方法集合
     * <Namespace, <PropName, <BeanId, Callback>>>
     */
    private Map<String, Map<String, Map<String, PropChangeCallback>>> propChangeCallbackMap = new HashMap<String, Map<String, Map<String, PropChangeCallback>>>();

    /**
     * Static map of property name to bean id to accessor, shared across instances. It is refreshed
     * by the Apollo change listener whatever the namespace.
     */
    private static Map<String, Map<String, DynamicPropAccessor>> propAccessorsMap = new HashMap<String, Map<String, DynamicPropAccessor>>();

    private List<String> propList;

    /**
     * Filled from ServiceLoader when the class loads and by addPatternProcessor; only processors
     * present when initializeProperties runs see the loaded keys.
     */
    private static List<PropPatternProcessor> patternProcessorList = new ArrayList<PropPatternProcessor>();

    static {
        // Instantiates the implementations listed in META-INF/services entries on the classpath;
        // providers are created lazily as the iterator advances.
        ServiceLoader<PropPatternProcessor> loader = ServiceLoader.load(PropPatternProcessor.class);
        if (loader != null) {
            Iterator<PropPatternProcessor> it = loader.iterator();
            while (it.hasNext()) {
                PropPatternProcessor processor = it.next();
                patternProcessorList.add(processor);
            }
        }
    }

    public PropConfig() {
        log.info("init Configuration");
    }


    /**
     * 从服务的元信息中获取属性
     *
     * @param name
     * @return
     */
    public static String getMetaAppProperty(final String name) {
        return ServiceUtil.getAppProperty(name);
    }

    /**
     * matchAndProcessProps runs once, during initialization, so a processor added after that does
     * not see the keys that are already loaded.
     */
    public static void addPatternProcessor(PropPatternProcessor patternProcessor) {
        patternProcessorList.add(patternProcessor);
    }

    /**
     * 获取AppId
     */
    public static String getAppId() {
        return ServiceUtil.getAppId();
    }

    /**
     * 获取配置文件实例
     */
    public static PropConfig getInstance() {
        // Double-checked lazy creation. It passes an empty Properties, so in the local environment
        // nothing extra is copied; initializeProperties also assigns propConfig itself.
        if (propConfig == null) {
            synchronized (PropConfig.class) {
                if (propConfig == null) {
                    propConfig = new PropConfig();
                    propConfig.initializeProperties(new Properties());
                }
            }
        }
        return propConfig;
    }

    /**
     * Only the first call has any effect, and later maps are ignored. Entries overwrite existing
     * keys, and values are stored via toString, so a null value throws NullPointerException.
     */
    public void mergeLocalConfigSource(Map<?, ?> map) {
        if (MERGED.compareAndSet(false, true)) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                props.put(entry.getKey(), entry.getValue().toString());
            }
        }
    }

    /**
     * A blank result gives null. Boolean.valueOf maps anything but "true" (in any case) to false,
     * and Integer or Long parsing throws NumberFormatException on non-numeric text. Any other
     * class gets the raw String. Because the test is clazz.isAssignableFrom(Boolean.class),
     * passing Object.class also takes the Boolean branch, so "5" becomes false.
     */
    public static <T> T getProperties(String key, Class<T> clazz) {
        String content = getInstance().getProperty(key);
        if (StringUtils.isBlank(content)) {
            return null;
        }
        if (clazz.isAssignableFrom(Boolean.class)) {
            return (T) Boolean.valueOf(content);
        }
        if (clazz.isAssignableFrom(Integer.class)) {
            return (T) Integer.valueOf(content);
        }
        if (clazz.isAssignableFrom(Long.class)) {
            return (T) Long.valueOf(content);
        }

        return (T) content;
    }

    /**
     * 获取配置信息,不指定默认值
     *
     * @param key
     * @return
     */
    public static String getProperties(String key) {
        // Uses the full priority chain; the result is null when every source is empty.
        return getInstance().getProperty(key);
    }

    /**
     * 获取配置信息，指定默认值
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public static String getProperties(String key, String defaultValue) {
        // Unlike the one-argument form, this reads only the loaded store and skips system
        // properties, server-side values, meta info and environment variables.
        return getInstance().getProperty(key, defaultValue);
    }

    /**
     * Writes only the in-memory store and returns the previous value. It touches neither system
     * properties nor the change callbacks.
     */
    public static Object setProperties(String key, String value) {
        return getInstance().setProperty(key, value);
    }

    public void setBootEnvironment(ConfigurableEnvironment environment) {
        this.environment = environment;
    }

    /**
     * 获取属性值
     * <p>
     * 优先级:
     * 1. System.getProperty (命令行)
     * 2. 已加载的属性
     * 3. 传入的properties
     * 4. Server侧
     * 5. 服务元信息
     * 6. System.getenv (环境变量)
     *
     * @return
     */
    private String getPrioritizedProperty(Properties properties, final String key, final String defaultValue) {

        // A non-empty system property wins. Otherwise any non-null entry in props is returned at
        // once, even an empty string, without trying the later sources or the default. Each later
        // source is tried only while the value is still null or "". Example: key "env" is absent
        // from system properties and props but set to "test" in the passed properties, so "test"
        // is returned.
        String value = System.getProperty(key);

        if (StringUtils.isEmpty(value)) {

            // Early in initialization props is still empty, so for example getEnv falls through to
            // the passed properties.
            if (props != null) {
                Object obj = props.get(key);
                if (obj != null) {
                    return obj.toString();
                }
            }

            if (StringUtils.isEmpty(value)) {

                // properties must be non-null; callers pass System.getProperties(), the
                // initialization argument, or props.
                value = properties.getProperty(key);

                if (StringUtils.isEmpty(value)) {

                    value = ServiceUtil.getServerSideAppProperty(key);

                    if (StringUtils.isEmpty(value)) {

                        value = ServiceUtil.getServerSideProperty(key);

                        if (StringUtils.isEmpty(value)) {

                            value = getMetaAppProperty(key);

                            if (StringUtils.isEmpty(value)) {

                                // The environment variable name is matched exactly as the key,
                                // dots included, for example "app.id".
                                value = System.getenv(key);

                                if (StringUtils.isEmpty(value)) {
                                    // Reached only when every source gave null or an empty string.
                                    value = defaultValue;
                                }
                            }
                        }
                    }
                }
            }
        }

        return value;
    }

    private String getPrioritizedProperty(Properties properties, final String key) {
        return getPrioritizedProperty(properties, key, null);
    }

    /**
     * 获取环境变量
     *
     * @param properties
     * @return
     */
    public static String getEnv(Properties properties) {
        // An empty result means the local environment. Otherwise the name is mapped for Apollo:
        // "test" becomes "fat", while an unknown name such as "dev" is returned unchanged.
        String env = getInstance().getPrioritizedProperty(properties, ENV_KEY);

        if (StringUtils.isEmpty(env)) {
            return ENV_LOCAL;
        }

        return getApolloEnvName(env);
    }

    /**
     * 获取环境变量
     *
     * @return
     */
    public static String getEnv() {
        // Passes the JVM system properties as the extra source, so the third lookup step repeats
        // the first.
        return getEnv(System.getProperties());
    }

    /**
     * 获取Apollo集群名
     *
     * @param properties
     * @return
     */
    public static String getApolloCluster(Properties properties) {
        // A whitespace-only value counts as absent and gives null; other values are trimmed.
        String cluster = getInstance().getPrioritizedProperty(properties, APOLLO_CLUSTER);

        if (StringUtils.isNotBlank(cluster)) {
            return cluster.trim();
        }

        return null;
    }

    /**
     * 获取Apollo集群名
     *
     * @return
     */
    public static String getApolloCluster() {
        return getApolloCluster(System.getProperties());
    }

    /**
     * Splits the comma-separated list, trims each entry and drops "application", since
     * readFromApollo always reads that namespace first. Example: "application, a ,b" gives [a, b].
     * An empty setting returns an empty list without touching meta, leaving meta.namespaceList
     * null. The untrimmed raw string goes into props, while meta gets the trimmed form.
     */
    public List<String> getNamespaces(ConfigMeta meta, Properties properties) {
        String namespaces = getPrioritizedProperty(properties, NAMESPACES_KEY);
        List<String> namespacesList = new ArrayList<String>();

        if (StringUtils.isEmpty(namespaces)) {
            return namespacesList;
        }

        meta.namespaces = namespaces.trim();
        props.put(NAMESPACES_KEY, namespaces);

        if (StringUtils.isNotEmpty(namespaces)) {
            String[] nsArr = namespaces.split(",");
            for (String ns : nsArr) {
                ns = ns.trim();

                if (NAMESPACE_APPLICATION.equals(ns)) {
                    continue;
                }

                namespacesList.add(ns);
            }
        }

        meta.namespaceList = namespacesList;
        return namespacesList;
    }


    /**
     * Returns the live store itself, so changes made by callers affect every later lookup.
     */
    Properties getProps() {
        return props;
    }

    /**
     * Backs the banner. properties is a LinkedHashMap keyed by namespace, so sections print in
     * read order with "application" first.
     */
    private static class ConfigMeta {
        /**
         * 配置存储的Meta Name
         */
        public String metaName;

        /**
         * 配置存储的Meta URL
         */
        public String metaUrl;

        /**
         * 所有的Namespace
         */
        public String namespaces;

        /**
         * 所有的Namespace (除application)
         */
        public List<String> namespaceList;

        /**
         * <Namespace, Properties>
         */
        public Map<String, Properties> properties = new LinkedHashMap<String, Properties>();

        /**
         * 其他属性
         */
        public Properties otherProperties = new Properties();
    }

    /**
     * Returns null for the local environment. Otherwise the meta key is "<env>_meta", for example
     * "fat_meta", and its value from the priority chain becomes metaUrl; getNamespaces fills in
     * the namespace fields.
     */
    private ConfigMeta getConfigMeta(Properties properties) {
        String env = getEnv(properties);

        if (ENV_LOCAL.equals(env)) {
            return null;
        }

        String key = env + "_meta";

        ConfigMeta meta = new ConfigMeta();
        meta.metaName = key;

        getNamespaces(meta, properties);

        String metaUrl = getPrioritizedProperty(properties, key);
        meta.metaUrl = metaUrl;

        return meta;
    }

    /**
     * 初始化配置文件
     *
     * @param sysProperties
     * @return
     */
    protected Properties initializeProperties(Properties sysProperties) {

        // Only the first call does any work; later calls return the current store unchanged. env,
        // app.id and cluster are written before any config is read, and readers skip keys already
        // present, so loaded values cannot replace them. Writing env to system properties makes
        // later getEnv() calls return the same mapped name.
        if (INITIALIZED.compareAndSet(false, true)) {
            log.info("---- start process properties ---");

            // Drops anything put into the store before initialization, for example through
            // setProperty or mergeLocalConfigSource.
            props = new Properties();

            String env = getEnv(sysProperties);
            setActiveProperty(ENV_KEY, env);

            String appId = getAppId();
            String cluster = getApolloCluster(sysProperties);

            setActiveProperty(APP_ID, appId);
            if (StringUtils.isNotEmpty(cluster)) {
                setActiveProperty(APOLLO_CLUSTER, cluster);
            }

            meta = readConfig(env, sysProperties);

            // Set before matchAndProcessProps because the static addPropChangeCallback it calls
            // goes through propConfig.
            propConfig = this;

            // Runs after every source is loaded, so processors see the final first-wins values.
            matchAndProcessProps(props);
        }

        return props;
    }


    /**
     * 监听属性的变化并进行预处理操作
     */
    private void matchAndProcessProps(final Properties props) {
        // Every processor that matches a loaded name runs once with the current value. It also
        // gets a callback that reruns it on change; in the local environment the callback is not
        // registered.
        Enumeration<?> enumeration = props.propertyNames();
        while (enumeration.hasMoreElements()) {
            final String name = (String) enumeration.nextElement();
            //1、对配置文件做预处理
            for (final PropPatternProcessor patternProcessor : patternProcessorList) {
                if (patternProcessor.isMatch(name)) {
                    Object value = props.getProperty(name);
                    patternProcessor.process(name, value);

                    //2、当属性值发生变化时重新处理
                    addPropChangeCallback(name, new PropChangeCallback() {
                        @Override
                        public void onChange(PropChange propChange) {
                            // newValue is null when the property was deleted from Apollo.
                            patternProcessor.process(name, propChange.getNewValue());
                        }
                    });
                }
            }
        }
    }

    /**
     * A null name or value is skipped. Writing to system properties as well means later priority
     * lookups, which check System.getProperty first, return this value.
     */
    private void setActiveProperty(String name, String value) {
        if (name != null && value != null) {
            props.setProperty(name, value);
            System.setProperty(name, value);
        }
    }

    /**
     * 是否可以打印配置文件
     * <p>
     * 当本地开发环境时，需要在Apollo合并本地环境变量后才打印配置文件(缺省情况)
     *
     * @return
     */
    private boolean canPrintProperties() {

        // Only the literal "false", in any case, disables printing; an unset or other value allows
        // it.
        String configLogEnable = System.getProperty("config.log.enable");

        if (configLogEnable != null) {

            if ("false".equals(configLogEnable.toLowerCase())) {
                return false;
            }
        }

        // In the local environment, calls made before mergeLocalConfigSource return false without
        // using up PRINTED; compareAndSet then lets exactly one caller print.
        if (ENV_LOCAL.equals(getEnv())) {
            return MERGED.get() && PRINTED.compareAndSet(false, true);
        } else {
            return PRINTED.compareAndSet(false, true);
        }
    }

    /**
     * 打印所有的属性
     */
    public void printAllProperties() {
        if (canPrintProperties()) {
            // These lookups hit the system properties written during initialization, so they match
            // the values that were loaded.
            String env = getEnv();
            String appId = getAppId();
            String cluster = getApolloCluster();

            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append("@****************************************************************************************@\n");
            stringBuilder.append("@                               * THE BEAST CONFIGURATION *                              @\n");
            stringBuilder.append("@****************************************************************************************@\n");
            stringBuilder.append("\n");

            stringBuilder.append("------------------------------------ Service META INFO -----------------------------------\n");
            stringBuilder.append("|\n");
            // getEnv never returns null, because an empty value becomes "local", so
            // getPrintableEnvName can uppercase it safely.
            stringBuilder.append("|   Environment : " + getPrintableEnvName(env) + "\n");

            stringBuilder.append("|   App ID : " + appId + "\n");
            if (StringUtils.isNotEmpty(cluster)) {
                stringBuilder.append("|   Apollo Cluster : " + cluster + "\n");
            }

            if (meta != null) {
                if (meta.metaName != null) {
                    stringBuilder.append("|   Meta Name : " + meta.metaName + "\n");
                }

                if (meta.metaUrl != null) {
                    stringBuilder.append("|   Meta URL : " + meta.metaUrl + "\n");
                }

                if (meta.namespaceList != null) {
                    stringBuilder.append("|   Namespaces : " + StringUtils.join(meta.namespaceList, ", ") + "\n");
                }
            }

            printAllProperties(meta, stringBuilder);

            stringBuilder.append("|\n");
            stringBuilder.append("@****************************************************************************************@\n");

            log.info("init properties:\n\n" + stringBuilder.toString());
        }
    }

    /**
     * 打印所有的属性
     */
    private void printAllProperties(ConfigMeta meta, StringBuilder stringBuilder) {
        // cache collects every key printed under a namespace. The "Other Properties" section then
        // lists only keys from other sources, such as env, app.id, the meta key or values merged
        // or set directly.
        Properties cache = new Properties();
        Iterator<String> iterator = meta.properties.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Properties properties = meta.properties.get(key);

            printProperties(properties, "Namespace: " + key, stringBuilder, cache);
        }

        Iterator<Map.Entry<Object, Object>> pIt = props.entrySet().iterator();
        Properties otherProps = new Properties();
        while (pIt.hasNext()) {
            Map.Entry<Object, Object> entry = pIt.next();
            Object key = entry.getKey();
            Object value = entry.getValue();

            if (!cache.containsKey(key)) {
                otherProps.put(key, value);
            }
        }

        // A null cache is passed because no later section needs to know which keys were printed.
        printProperties(otherProps, "Other Properties", stringBuilder, null);
    }

    /**
     * 打印属性
     */
    private void printProperties(Properties properties, String title, StringBuilder stringBuilder, Properties cache) {
        // An empty section is skipped entirely, header included.
        if (properties.size() == 0) {
            return;
        }

        Iterator<Map.Entry<Object, Object>> it = properties.entrySet().iterator();
        stringBuilder.append("|\n");
        stringBuilder.append("------------------------------------ " + title + " -----------------------------------\n");
        stringBuilder.append("|\n");

        while (it.hasNext()) {
            Map.Entry<Object, Object> entry = it.next();
            Object key = entry.getKey();
            Object value = entry.getValue();

            if (cache != null) {
                cache.put(key, value);
            }

            stringBuilder.append("|   " + key + " = " + value + "\n");
        }
    }

    /**
     * 获取Apollo环境名
     */
    private static String getApolloEnvName(String env) {
        // Maps test to fat, pre to uat and prod to pro; any other name, including "local", passes
        // through unchanged.
        if (ENV_TEST.equals(env)) {
            return APOLLO_FAT;
        } else if (ENV_PRE.equals(env)) {
            return APOLLO_UAT;
        } else if (ENV_PROD.equals(env)) {
            return APOLLO_PRO;
        }

        return env;
    }

    /**
     * Reverses the Apollo names for display: "fat" gives "TEST (FAT)", and anything else is just
     * uppercased, so "local" gives "LOCAL".
     */
    private String getPrintableEnvName(String env) {
        String upEnv = env.toUpperCase();

        if (APOLLO_FAT.equals(env)) {
            return "TEST (FAT)";
        } else if (APOLLO_UAT.equals(env)) {
            return "PRE (UAT)";
        } else if (APOLLO_PRO.equals(env)) {
            return "PROD (PRO)";
        }

        return upEnv;
    }

    /**
     * 读取配置
     *
     * @return
     */
    private ConfigMeta readConfig(String env, Properties properties) {
        ConfigMeta meta = null;

        if (ENV_LOCAL.equals(env)) {
            meta = readFromLocal(properties);
        } else {
            meta = readFromApollo(properties);
        }

        return meta;
    }

    /**
     * 读取本地配置文件内容
     *
     * @return
     */
    private ConfigMeta readFromLocal(Properties properties) {
        // Uses one pseudo-namespace named "Local Config", so the banner shows a single section for
        // the copied entries.
        ConfigMeta meta = new ConfigMeta();
        meta.metaName = "local config";

        meta.namespaces = "Local Config";
        meta.namespaceList = Lists.newArrayList(meta.namespaces);

        Properties nsProps = new Properties();
        meta.properties.put(meta.namespaces, nsProps);

        Iterator<Map.Entry<Object, Object>> propIt = properties.entrySet().iterator();
        while (propIt.hasNext()) {
            Map.Entry<Object, Object> entry = propIt.next();
            // 已存在的属性优先
            if (!props.containsKey(entry.getKey())) {
                // Keys are stored as Strings and values as the original objects. With getInstance
                // the argument is empty, so nothing is copied.
                String key = entry.getKey().toString();
                Object value = entry.getValue();
                props.put(key, value);
                nsProps.put(key, value);
            }
        }

        return meta;
    }

    /**
     * 从Apollo读取配置
     *
     * @return
     */
    private ConfigMeta readFromApollo(Properties properties) {
        // getConfigMeta recomputes the environment. initializeProperties already stored the mapped
        // name, for example "fat", as a system property, and "fat" maps to itself, so the result
        // matches and meta is non-null here.
        ConfigMeta meta = getConfigMeta(properties);

        if (meta != null && meta.metaUrl != null) {
            // Stored in both the store and system properties so that namespace values with the
            // same key are skipped and System.getProperty lookups find it.
            props.put(meta.metaName, meta.metaUrl);
            System.setProperty(meta.metaName, meta.metaUrl);
        }

        // application 先读取，已存在的属性不会被后续命名空间覆盖
        readApolloConfig(NAMESPACE_APPLICATION, meta, ConfigService.getAppConfig());
        addDefaultPropertiesChangeListener();

        // Null when app.namespaces is empty, in which case only "application" is read.
        if (meta.namespaceList != null) {
            for (String namespace : meta.namespaceList) {
                readApolloConfig(namespace, meta, ConfigService.getConfig(namespace));
                addDefaultPropertiesChangeListener(namespace);
            }
        }

        return meta;
    }

    private void readApolloConfig(String namespace, ConfigMeta meta, Config config) {
        // Reuses the namespace's Properties if it already exists, so entries read again for a
        // listed namespace accumulate in one section.
        Properties properties = meta.properties.get(namespace);
        if (properties == null) {
            properties = new Properties();
            meta.properties.put(namespace, properties);
        }

        Set<String> names = config.getPropertyNames();

        // Only names not yet in the store are taken, and namespaceMap records the namespace whose
        // value was kept. Example: "timeout" exists in "application" and in "db"; application is
        // read first, so it maps to application, and a callback without a namespace listens there.
        for (String name : names) {
            if (!props.containsKey(name)) {
                String value = config.getProperty(name, null);
                namespaceMap.put(name, namespace);

                props.setProperty(name, value);
                properties.setProperty(name, value);
            }
        }
    }

    /**
     * 获取属性值
     *
     * @param key
     * @return
     */
    public String getProperty(final String key) {
        // Passes props as the extra source as well, so a missing key goes on to server-side
        // values, meta info and environment variables.
        return getPrioritizedProperty(props, key);
    }

    /**
     * 获取属性值(指定默认值)
     *
     * @param key
     * @return
     */
    public String getProperty(final String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    /**
     * 设置属性值
     *
     * @param key
     * @return
     */
    public Object setProperty(final String key, Object value) {
        // A null value throws NullPointerException from toString. Neither system properties nor
        // the callbacks are touched.
        return props.setProperty(key, value.toString());
    }

    public static Properties getPropertiesObj() {
        return getInstance().getProps();
    }

    /**
     * 添加Apollo属性监听器
     *
     * @param namespace
     * @return
     */
    private PropConfig addPropertiesChangeListener(String namespace, final PropChangeListener listener) {
        // A blank namespace or "application" uses the app config. The Apollo event is wrapped as
        // an ApolloPropChangeEvent before the listener sees it.
        Config config = null;

        if (StringUtils.isBlank(namespace) || namespace.equals(NAMESPACE_APPLICATION)) {
            config = ConfigService.getAppConfig();
        } else {
            config = ConfigService.getConfig(namespace);
        }

        config.addChangeListener(
                new ConfigChangeListener() {
                    public void onChange(ConfigChangeEvent changeEvent) {
                        PropChangeEvent propChangeEvent = new ApolloPropChangeEvent(changeEvent);
                        listener.onChange(propChangeEvent);
                    }
                }
        );

        return this;
    }

    /**
     * 添加默认Apollo属性监听器，监听属性内的变化
     *
     * @param namespace
     * @return
     */
    private PropConfig addDefaultPropertiesChangeListener(String namespace) {
        // The listener updates the store, refreshes accessors, then runs callbacks. Callbacks are
        // looked up when each event arrives, so those registered after the listener still fire.
        log.info("%%%% 添加Apollo配置监听器 [Namespace: " + namespace + "] %%%%");
        return addPropertiesChangeListener(
                namespace,
                new PropChangeListener() {
                    @Override
                    public void onChange(PropChangeEvent event) {
                        List<String> propNames = event.getPropNames();

                        log.info("%%% Apollo配置发生改变 %%%");
                        log.info("%%% namespace: " + event.getNamespace());
                        log.info("%%% propNames: " + propNames);

                        String namespace = event.getNamespace();
                        // Fetched once per event from the event's namespace; a namespace with no
                        // registered callbacks yields null.
                        Map<String, Map<String, PropChangeCallback>> propChangeCallbackPropNameMap = propChangeCallbackMap.get(namespace);

                        for (String propName : propNames) {
                            PropChange change = event.getChange(propName);

                            if (change != null) {
                                log.info("%%% Change Property: [Prop Name: " + change.getName() + "] [New Value: " + change.getNewValue() + "] [Old Value: " + change.getOldValue() + "]");
                                // 属性被删除时新值为null
                                if (change.getNewValue() == null) {
                                    // Removal lets later getProperty lookups fall through to the
                                    // lower-priority sources.
                                    props.remove(change.getName());
                                } else {
                                    props.setProperty(change.getName(), change.getNewValue());
                                }

                                // 修改DynamicPropAccessor的缓存值
                                Map<String, DynamicPropAccessor> propAccessorBeanMap = propAccessorsMap.get(propName);
                                // Accessors are keyed by property name only, so they refresh
                                // whichever namespace changed.
                                if (MapUtils.isNotEmpty(propAccessorBeanMap)) {
                                    for (DynamicPropAccessor propAccessor : propAccessorBeanMap.values()) {
                                        propAccessor.refreshValue();
                                    }
                                }

                                // 触发回调
                                if (propChangeCallbackPropNameMap != null) {
                                    // Callbacks run in registration order because the map is a
                                    // LinkedHashMap. An exception from one propagates and skips
                                    // the rest.
                                    Map<String, PropChangeCallback> callbackBeanMap = propChangeCallbackPropNameMap.get(propName);
                                    if (MapUtils.isNotEmpty(callbackBeanMap)) {
                                        for (PropChangeCallback callback : callbackBeanMap.values()) {
                                            callback.onChange(change);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * 添加默认Apollo属性监听器，监听属性内的变化
     *
     * @return
     */
    private PropConfig addDefaultPropertiesChangeListener() {
        return addDefaultPropertiesChangeListener(NAMESPACE_APPLICATION);
    }

    /**
     * 添加属性值变动回调方法
     *
     * @param namespace
     * @param propName
     * @return
     */
    public PropConfig addPropertiesChangeCallback(String namespace, String propName, PropChangeCallback callback) {
        // Generated ids such as "default-1" and "default-2" keep anonymous callbacks from
        // replacing each other in the map keyed by bean id.
        return addPropertiesChangeCallback("default-" + CALLBACK_SEQ.incrementAndGet(), namespace, propName, callback);
    }

    /**
     * 添加属性值变动回调方法
     *
     * @param namespace
     * @param propName
     * @return
     */
    public PropConfig addPropertiesChangeCallback(String beanId, String namespace, String propName, PropChangeCallback callback) {
        // With no namespace given, it uses the namespace the property was loaded from; unknown
        // names default to "application".
        if (namespace == null) {
            namespace = namespaceMap.get(propName);
            if (StringUtils.isBlank(namespace)) {
                namespace = NAMESPACE_APPLICATION;
            }
        }

        // 本地环境不会使用Apollo
        if (ENV_LOCAL.equals(props.get(ENV_KEY))) {
            // In the local environment the store holds "local" under env and no Apollo listeners
            // exist, so nothing is registered.
            return this;
        }

        log.info("%%%% 添加配置监听回调方法: [Namespace: " + namespace + "] [propName: " + propName + "] %%%%");

        // The nested maps are created on demand, per namespace and then per property name.
        Map<String, Map<String, PropChangeCallback>> propChangeCallbackPropNameMap = propChangeCallbackMap.get(namespace);
        if (propChangeCallbackPropNameMap == null) {
            propChangeCallbackPropNameMap = new HashMap<String, Map<String, PropChangeCallback>>();
            propChangeCallbackMap.put(namespace, propChangeCallbackPropNameMap);
        }

        Map<String, PropChangeCallback> callbackBeanMap = propChangeCallbackPropNameMap.get(propName);
        if (callbackBeanMap == null) {
            callbackBeanMap = new LinkedHashMap<String, PropChangeCallback>();
            propChangeCallbackPropNameMap.put(propName, callbackBeanMap);
        }

        // Reusing a bean id for the same namespace and name replaces the earlier callback.
        callbackBeanMap.put(beanId, callback);

        return this;
    }

    /**
     * Static and keyed by property name and bean id; a repeated bean id replaces the earlier
     * accessor. Only the Apollo change listener refreshes these accessors.
     */
    static void registerPropAccessor(String beanId, String propName, DynamicPropAccessor accessor) {
        Map<String, DynamicPropAccessor> propAccessorBeanMap = propAccessorsMap.get(propName);
        if (propAccessorBeanMap == null) {
            propAccessorBeanMap = new HashMap<String, DynamicPropAccessor>();
            propAccessorsMap.put(propName, propAccessorBeanMap);
        }

        propAccessorBeanMap.put(beanId, accessor);
    }

    public static void addPropChangeCallback(String beanId, String propName, PropChangeCallback callback) {
        // propConfig must already exist, because this method does not call getInstance. The
        // namespace is resolved through namespaceMap.
        propConfig.addPropertiesChangeCallback(beanId, null, propName, callback);
    }

    public static void addPropChangeCallback(String propName, PropChangeCallback callback) {
        // Registered under a generated "default-N" id, with the namespace resolved from where the
        // property was loaded.
        propConfig.addPropertiesChangeCallback(null, propName, callback);
    }
}
