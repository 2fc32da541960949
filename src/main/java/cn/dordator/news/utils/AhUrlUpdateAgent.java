/*
 * Declares an empty public class with no fields or methods.
 */
package cn.dordator.news.utils;

public class AhUrlUpdateAgent {

}
