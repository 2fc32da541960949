/*
 * Declares an empty class with no fields or methods.
 */
package cn.dordator.news.common;

public class NewLayoutControler {
}
