/*
 * Turns a semicolon-separated list of pattern=rule pairs into Properties for the transaction
 * interceptor, then adds defaults for "*" and "select*" when the input lacks them.
 */
package com.lantenex.hikari.dynamic;

import java.util.Properties;

public class DynamicTransactionProperties extends TransactionProperties {

	/**
	 * PROPAGATION_REQUIRED：如果当前没有事务，则新建一个事务;如果当前存在事务，则加入这个事务 
	 * PROPAGATION_SUPPORTS：支持当前事务，如果当前存在事务，就加入该事务，如果当前不存在事务，就以非事务执行 
	 * PROPAGATION_MANDATORY：支持当前事务，如果当前存在事务，就加入该事务，如果当前不存在事务，就抛出异常 
	 * PROPAGATION_REQUIRES_NEW：创建新事务，无论当前存不存在事务，都创建新事务 
	 * PROPAGATION_NOT_SUPPORTED：以非事务方式执行操作，如果当前存在事务，由当前事务条件并挂起 
	 * PROPAGATION_NEVER：以非事务方式执行，如果当前存在事务，则抛出异常 
	 * PROPAGATION_NESTED：如果当前存在事务，则在嵌套事务内执行。如果当前没有事务，则执行与PROPAGATION_REQUIRED类似的操作
	 */
	@Override
	public Properties parseTransactionAttributes(String transactionAttributes) {
		Properties properties = new Properties();
		// select*=PROPAGATION_REQUIRED,-Exception,readOnly;
		// insert*=PROPAGATION_REQUIRES_NEW;
		// update*=PROPAGATION_REQUIRES_NEW;delete*=PROPAGATION_REQUIRES_NEW;*=PROPAGATION_REQUIRED,-Exception
		String[] attributes = transactionAttributes.split(";");
		for (String attribute : attributes) {
			// Splits on every '=' and uses only the first two pieces; an entry with no '=', such
			// as an empty one between two semicolons, makes index 1 throw
			// ArrayIndexOutOfBoundsException.
			String[] attributeItems = attribute.split("=");
			String method = attributeItems[0];
			String transaction = attributeItems[1];
			properties.setProperty(method, transaction);
		}
		// Example: "insert*=PROPAGATION_REQUIRES_NEW" yields three keys, insert* plus the * and
		// select* defaults added here, while an input that already sets select* keeps its own
		// rule.
		if (null == properties.get("*")) {
			properties.setProperty("*", "PROPAGATION_REQUIRED,-Exception");
		}
		if (null == properties.get("select*")) {
			properties.setProperty("select*", "PROPAGATION_REQUIRED,-Exception,readOnly");
		}
		return properties;
	}

}
