/*
 * When the environment is prepared, collects the application's own config-file properties and
 * initializes PropConfig with them. It then inserts a PropPropertiesSource named propConfig at the
 * front of the Spring Environment, so it outranks every other source. On the local environment,
 * the file properties are also merged into PropConfig. The order value makes this listener run
 * right after the logging listener.
 */
package com.pribeza.kit.prop;

import java.util.Map;
import java.util.Properties;

import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.boot.context.logging.LoggingApplicationListener;
import org.springframework.boot.env.OriginTrackedMapPropertySource;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;

/**
 * 启动时初始化PropConfig, 并将其属性源放在Environment的首位
 * <p>
 * 在application.properties加载和日志初始化之后、自动配置的条件判断之前执行
 */
public class PropEnvironmentListener implements ApplicationListener<ApplicationEnvironmentPreparedEvent>, Ordered {

    private static final String PROPERTY_SOURCE_NAME = "propConfig";

    @Override
    public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
        ConfigurableEnvironment environment = event.getEnvironment();

        // 应用自身的配置文件(application.properties等), 优先级高的在前
        Properties localProps = new Properties();
        // Sources are visited in precedence order, and containsKey keeps the first value seen. For
        // example, if a higher file sets a key to "a" and a lower file sets it to "b", "a" stays.
        // Only OriginTrackedMapPropertySource, which Spring Boot uses for loaded config files, is
        // read, so system properties and environment variables are skipped.
        for (PropertySource<?> propertySource : environment.getPropertySources()) {
            if (propertySource instanceof OriginTrackedMapPropertySource) {
                for (Map.Entry<String, Object> entry : ((OriginTrackedMapPropertySource) propertySource).getSource().entrySet()) {
                    if (!localProps.containsKey(entry.getKey())) {
                        localProps.setProperty(entry.getKey(), entry.getValue().toString());
                    }
                }
            }
        }

        // The instance is fetched through getInstance only after initializeProperties has run on a
        // new PropConfig.
        new PropConfig().initializeProperties(localProps);
        PropConfig propConfig = PropConfig.getInstance();
        // The local file properties are merged as a config source only when the environment equals
        // PropConfig.ENV_LOCAL.
        if (PropConfig.ENV_LOCAL.equals(PropConfig.getEnv())) {
            propConfig.mergeLocalConfigSource(localProps);
        }
        propConfig.setBootEnvironment(environment);

        // addFirst gives this source top precedence, ahead of the files read above.
        environment.getPropertySources().addFirst(new PropPropertiesSource(PROPERTY_SOURCE_NAME));

        propConfig.printAllProperties();
    }

    @Override
    public int getOrder() {
        // One more than the logging listener's order, so this listener runs right after logging is
        // set up.
        return LoggingApplicationListener.DEFAULT_ORDER + 1;
    }
}
