/*
 * Keeps the Spring ApplicationContext in a static field once Spring hands it over, so static code
 * can look beans up by name. destroy drops it again.
 */
package com.elnovo.bsp.cipher.kit.util;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 持有 Spring 应用上下文；由 Spring 应用注册为 bean，不在 Spring 中时取不到任何 bean
 */
public class SpringContextHolder implements ApplicationContextAware, DisposableBean {

    /**
     * Static, so it is shared across instances; the last context set replaces any earlier one.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    /**
     * 上下文关闭时不再持有它
     */
    @Override
    public void destroy() {
        applicationContext = null;
    }

    /**
     * @return 名为 name 的 bean；无上下文或无此 bean 时为 null
     */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(String name) {
        // Read once into a local, so a concurrent destroy cannot null it between the check and
        // getBean.
        ApplicationContext context = applicationContext;
        if (context == null || !context.containsBean(name)) {
            return null;
        }
        return (T) context.getBean(name);
    }
}
