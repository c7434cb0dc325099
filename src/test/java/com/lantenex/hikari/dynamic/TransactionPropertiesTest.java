/*
 * Runs the same rule-parsing checks on each of the three TransactionProperties types. Rules are
 * separated by semicolons and written as pattern=attributes, and the defaults for * and select*
 * are added only for patterns the text leaves out.
 */
package com.lantenex.hikari.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lantenex.hikari.multi.clusters.ClusterTransactionProperties;
import com.lantenex.hikari.multi.master.MasterTransactionProperties;

import java.util.Properties;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class TransactionPropertiesTest {

	@ParameterizedTest
	@ValueSource(classes = {DynamicTransactionProperties.class, MasterTransactionProperties.class,
		ClusterTransactionProperties.class})
	void parsesRulesAndAddsDefaultsOnlyWhenAbsent(Class<? extends TransactionProperties> type)
		throws Exception {
		TransactionProperties parser = type.getDeclaredConstructor().newInstance();

		// One rule in, three out: insert* plus two defaults, * as PROPAGATION_REQUIRED,-Exception
		// and select* with readOnly added.
		Properties rules = parser.parseTransactionAttributes("insert*=PROPAGATION_REQUIRES_NEW");
		assertEquals(3, rules.size());
		assertEquals("PROPAGATION_REQUIRES_NEW", rules.getProperty("insert*"));
		assertEquals("PROPAGATION_REQUIRED,-Exception", rules.getProperty("*"));
		assertEquals("PROPAGATION_REQUIRED,-Exception,readOnly", rules.getProperty("select*"));

		// Both default patterns are given, so nothing is added and the given values stand.
		rules = parser.parseTransactionAttributes("*=PROPAGATION_SUPPORTS;select*=PROPAGATION_NEVER");
		assertEquals(2, rules.size());
		assertEquals("PROPAGATION_SUPPORTS", rules.getProperty("*"));
		assertEquals("PROPAGATION_NEVER", rules.getProperty("select*"));

		// An empty rule between two semicolons is expected to throw.
		assertThrows(ArrayIndexOutOfBoundsException.class,
			() -> parser.parseTransactionAttributes("insert*=PROPAGATION_REQUIRED;;*=PROPAGATION_SUPPORTS"));
	}

}
