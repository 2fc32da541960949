/*
 * Serializable entity that exposes an identifier of type T through getId.
 */
package cn.dordator.news.bean;

import java.io.Serializable;

public interface Identifiable<T> extends Serializable {
	public T getId();
}
