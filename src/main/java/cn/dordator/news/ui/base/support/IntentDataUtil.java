/*
 * Fills a fragment's annotated fields from an Intent's extras by reflection. Each field carrying
 * IntentDataDescribe receives the bundle value stored under its paramName, read with the getter
 * that matches its paramType.
 */
package cn.dordator.news.ui.base.support;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import cn.dordator.news.bean.Entity;
import cn.dordator.news.ui.base.LsBaseFragment;

import java.lang.reflect.Field;

public class IntentDataUtil {
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void parserIntentData(LsBaseFragment fragment,Intent intent) {
		try {
			Bundle bundle = intent.getExtras();
			// With no extras an empty bundle is used, so annotated fields still receive the
			// getters' defaults: 0, false or null.
			if (bundle == null) {
				bundle = new Bundle();
			}
			// getDeclaredFields covers only fields declared in the fragment's runtime class, not
			// inherited ones.
			Field fields[] = fragment.getClass().getDeclaredFields();
			if (fields != null && fields.length > 0) {
				for (Field field : fields) {
					IntentDataDescribe annotation = (IntentDataDescribe)field.getAnnotation(IntentDataDescribe.class);
					if (annotation != null) {
						field.setAccessible(true);
						switch (annotation.paramType()) {
						case ENTITY:
							// The cast throws ClassCastException if the stored Serializable is not
							// an Entity.
							field.set(fragment, (Entity) bundle.getSerializable(annotation.paramName()));
							break;
						case INT:
							field.set(fragment, bundle.getInt(annotation.paramName()));
							break;
						case STRING:
							field.set(fragment, bundle.getString(annotation.paramName()));
							break;
						case BOOLEAN:
							field.set(fragment, bundle.getBoolean(annotation.paramName()));
							break;
						default:
							break;
						}
					}
				}
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

	}
}
