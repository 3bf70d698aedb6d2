/*
 * Marker annotation for configuration types: placing it on a class makes Spring import
 * OSSAutoConfiguration, and runtime retention keeps it visible to Spring's annotation processing.
 */
package com.ellerix.oss;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.ellerix.oss.config.OSSAutoConfiguration;
import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(OSSAutoConfiguration.class)
public @interface EnableOSSAutoConfiguration {
}
