/*
 * Copies values from a JSONObject into an entity's fields by reflection, using each field's
 * EntityDescribe key. JSON arrays become ArrayLists of their raw elements; other values are
 * assigned exactly as the JSONObject returns them, so the field type must accept them.
 */
package cn.dordator.news.bean;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonToEntity {
	public static <T extends Entity> T fillEntity(T entity, JSONObject jsonObject) throws JSONException {
		// getDeclaredFields covers only fields of the runtime class itself, so annotated fields
		// inherited from a superclass are not filled here.
		Field[] fields = entity.getClass().getDeclaredFields();
		if(fields != null && fields.length > 0) {
			try {
				for (Field field:fields) {
					EntityDescribe fieldAnnotation = field.getAnnotation(EntityDescribe.class);
					if (fieldAnnotation != null) {
						field.setAccessible(true);
						// For required keys, get throws JSONException when the key is missing,
						// which ends the fill with the earlier fields already set.
						if (!fieldAnnotation.needOpt()) {
							if ((jsonObject.get(fieldAnnotation.name()) instanceof JSONArray)) {
								JSONArray jarray = jsonObject.getJSONArray(fieldAnnotation.name());
								List newValue = new ArrayList();
								for (int i = 0; i < jarray.length(); i++) {
									newValue.add(jarray.get(i));
								}
								field.set(entity, newValue);
							}
							else {
								field.set(entity, jsonObject.get(fieldAnnotation.name()));
							}
						}
						else {
							Object value = null;
							if(jsonObject.opt(fieldAnnotation.name()) instanceof JSONArray) {
								JSONArray jarray = jsonObject.optJSONArray(fieldAnnotation.name());
								List newValue=new ArrayList();
								if(jarray != null) {
									for(int i= 0;i<jarray.length(); i++)
										newValue.add(jarray.get(i));
								}
								field.set(entity, newValue);
							}
							else {
								// An optional key that is absent or JSON null leaves the field's
								// current value in place.
								if(!jsonObject.isNull(fieldAnnotation.name())) {
									value = jsonObject.get(fieldAnnotation.name());
									field.set(entity, value);
								}
							}
						}
					}
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				// Reflection failures, such as a String value assigned to an int field, are
				// rethrown as JSONException.
				throw new JSONException(e.getMessage());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				throw new JSONException(e.getMessage());
			}
		}
		return entity;
	}
}
