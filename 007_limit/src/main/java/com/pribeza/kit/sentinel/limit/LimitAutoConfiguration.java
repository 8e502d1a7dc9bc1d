/*
 * Registers the Dubbo fallback processor bean only when two conditions hold: Sentinel must be on
 * the classpath for this configuration, and Dubbo must be present for the bean.
 */
package com.pribeza.kit.sentinel.limit;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(LimitConfigurationConditional.class)
public class LimitAutoConfiguration {

    @Bean
    @Conditional(LimitDubboConditional.class)
    public DubboSentinelFallbackProcessor dubboSentinelFallbackProcessor() {
        return new DubboSentinelFallbackProcessor();
    }

}
