/*
 * Runtime retention lets IntentDataUtil find this by reflection. paramName is the bundle key, and
 * paramType picks the Bundle getter.
 */
package cn.dordator.news.ui.base.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface IntentDataDescribe {
	String paramName() default "";

	ParamType paramType();
}
