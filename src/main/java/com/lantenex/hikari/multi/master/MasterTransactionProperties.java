/*
 * Turns a semicolon-separated list of pattern=rule pairs into Properties, then adds default rules
 * for "*" and "select*" when the input sets neither.
 */
package com.lantenex.hikari.multi.master;

import com.lantenex.hikari.dynamic.TransactionProperties;

import java.util.Properties;

/**
 * Master transaction attributes
 */
public class MasterTransactionProperties extends TransactionProperties {

	@Override
	public Properties parseTransactionAttributes(String transactionAttributes) {

		Properties properties = new Properties();

		String[] attributes = transactionAttributes.split(";");

		for (String attribute : attributes) {

			// Each segment needs an "=". For example, "save*=PROPAGATION_REQUIRED" gives key save*
			// and value PROPAGATION_REQUIRED, and a repeated key keeps its last value.
			String[] attributeItems = attribute.split("=");

			String method = attributeItems[0];

			String transaction = attributeItems[1];

			properties.setProperty(method, transaction);
		}

		// The defaults fill only missing keys, so a configured rule always wins.
		if (null == properties.get("*")) {
			properties.setProperty("*", "PROPAGATION_REQUIRED,-Exception");
		}

		if (null == properties.get("select*")) {
			properties.setProperty("select*", "PROPAGATION_REQUIRED,-Exception,readOnly");
		}

		return properties;
	}
}
