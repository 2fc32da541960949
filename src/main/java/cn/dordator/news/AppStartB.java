/*
 * Identical splash behaviour to AppStart under a separate class name.
 */
package cn.dordator.news;

public class AppStartB extends AppStart {}
