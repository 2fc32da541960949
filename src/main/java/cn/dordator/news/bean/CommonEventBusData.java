/*
 * Empty class with no fields or methods, so its instances carry no data.
 */
package cn.dordator.news.bean;

public class CommonEventBusData
{
}
