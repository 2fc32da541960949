/*
 * Empty abstract base whose only effect is making subclasses Serializable.
 */
package cn.dordator.news.bean;

import java.io.Serializable;

public abstract class Base implements Serializable {
}
