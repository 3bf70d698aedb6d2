/*
 * Marker annotation for a Spring configuration class; through @Import, it registers
 * OSSAutoConfiguration's beans in the application context.
 */
package com.ellerix.oss.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({OSSAutoConfiguration.class})
public @interface EnableOSSAutoConfiguration {
}
