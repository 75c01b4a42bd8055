// Stand-in for the mcf metric annotation (org.ebaysf.mcf.annotation.Metric): marks a MetricGroup method
// whose value the reporter reads.
package org.ebaysf.mcf.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.ebaysf.mcf.core.MetricType;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Metric {
    String name();

    MetricType type() default MetricType.GAUGE;
}
