/*
 * The four client validation modes: self, server, all and auto.
 */
package net.galnenia.arachne;

/**
 * 客户端验证类型
 */
public enum ValidateType {
	
	self, server, all, auto;

}
