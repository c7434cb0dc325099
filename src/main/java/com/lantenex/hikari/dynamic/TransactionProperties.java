/*
 * Holds the raw transaction-attribute string set by property binding and leaves parsing to
 * subclasses; getAttributes parses anew on each call, so a null string reaches the subclass
 * unchanged.
 */
package com.lantenex.hikari.dynamic;

import java.util.Properties;

public abstract class TransactionProperties {

	private String transactionAttributes;

	public abstract Properties parseTransactionAttributes(String transactionAttributes);

	public void setTransactionAttributes(String transactionAttributes) {
		this.transactionAttributes = transactionAttributes;
	}

	public String getTransactionAttributes() {
		return transactionAttributes;
	}

	public Properties getAttributes() {
		return parseTransactionAttributes(getTransactionAttributes());
	}

}
