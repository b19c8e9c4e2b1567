package com.solmevan.jice.api;

/**
 * Settings handed to JiceSDK.getInstance. It carries no settings of its own yet: the analytics
 * server's address lives in HttpConfig, and JiceSDK also accepts null in its place.
 */
public class JiceConfig {

	public JiceConfig() {
	}

}
