/*
 * Value types that IntentDataUtil can copy from a Bundle into annotated fields.
 */
package cn.dordator.news.ui.base.support;

/**
 * 类型
 * 
 */
public enum ParamType {
	INT, STRING, BOOLEAN, ENTITY
}
