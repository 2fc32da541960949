/*
 * Runtime annotation on fields or methods that names the JSON key JsonToEntity reads into a field,
 * and says whether that key is optional.
 */
package cn.dordator.news.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注字段在json中对应的key，用于从json转换为类
 */
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityDescribe {

	public String name() default "";

	/*
	 * 如果为真，则在字段未定义时不复制
	 */
	public boolean needOpt() default true;
}
