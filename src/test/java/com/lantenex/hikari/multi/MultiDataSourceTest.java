/*
 * Tests the master and cluster configurations side by side, each with its own data source and
 * MyBatis session factory. Two mapper scans bind WordMapper to the master factory and
 * ClusterWordMapper to the cluster one. Each H2 in-memory URL names its own database, stays open
 * through DB_CLOSE_DELAY=-1 and creates the words table on connect if it is missing. The tests
 * check that writes stay in their own database and that a service call throwing after writing to
 * both is undone on each.
 */
package com.lantenex.hikari.multi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lantenex.hikari.example.WordMapper;
import com.lantenex.hikari.multi.clusters.ClusterHikariDataSourceConfig;
import com.lantenex.hikari.multi.master.MasterHikariDataSourceConfigure;

import org.junit.jupiter.api.Test;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Service;

/**
 * In the insert* rules, -Exception is Spring's rollback rule: any Exception rolls the transaction
 * back.
 */
@SpringBootTest(properties = {
	"scm.datasource.master.hikari.jdbcUrl=jdbc:h2:mem:multimaster;DB_CLOSE_DELAY=-1;INIT=CREATE TABLE IF NOT EXISTS words(word VARCHAR(255))",
	"scm.datasource.master.hikari.masterMapperLocations=classpath*:mapper/Word*.xml",
	"scm.datasource.master.hikari.transactionAttributes=insert*=PROPAGATION_REQUIRED,-Exception",
	"scm.datasource.cluster.hikari.jdbcUrl=jdbc:h2:mem:multicluster;DB_CLOSE_DELAY=-1;INIT=CREATE TABLE IF NOT EXISTS words(word VARCHAR(255))",
	"scm.datasource.cluster.hikari.username=sa",
	"scm.datasource.cluster.hikari.driver-class-name=org.h2.Driver",
	"scm.datasource.cluster.hikari.clusterMapperLocations=classpath*:mapper/cluster/*.xml",
	"scm.datasource.cluster.hikari.transactionAttributes=insert*=PROPAGATION_REQUIRED,-Exception"})
class MultiDataSourceTest {

	// Used as the test's configuration because it is a nested static @Configuration class.
	// WordMapper's scan covers the example package and ClusterWordMapper's covers this package,
	// each with its own session factory.
	@Configuration
	@EnableAutoConfiguration
	@Import({MasterHikariDataSourceConfigure.class, ClusterHikariDataSourceConfig.class, WordsService.class})
	@MapperScan(basePackageClasses = WordMapper.class, sqlSessionFactoryRef = "masterSqlSessionFactory")
	@MapperScan(basePackageClasses = ClusterWordMapper.class, sqlSessionFactoryRef = "clusterSqlSessionFactory")
	static class MultiApplication {
	}

	@Service("wordsService")
	static class WordsService {

		@Autowired
		WordMapper wordMapper;

		@Autowired
		ClusterWordMapper clusterWordMapper;

		public void insertWordsAndFail(String word) {
			wordMapper.insertWord(word);
			clusterWordMapper.insertWord(word);
			throw new IllegalStateException("after both writes");
		}

	}

	@Autowired
	WordMapper wordMapper;

	@Autowired
	ClusterWordMapper clusterWordMapper;

	@Autowired
	WordsService wordsService;

	@Test
	void eachMapperUsesItsOwnDatabase() {
		wordMapper.insertWord("alpha");
		clusterWordMapper.insertWord("beta");

		assertTrue(wordMapper.selectWords().contains("alpha"));
		assertFalse(wordMapper.selectWords().contains("beta"));
		assertTrue(clusterWordMapper.selectWords().contains("beta"));
		assertFalse(clusterWordMapper.selectWords().contains("alpha"));
	}

	@Test
	void failedServiceCallRollsBackBothDatabases() {
		// insertWordsAndFail matches insert* and throws only after both inserts, so the test
		// expects neither word to remain.
		assertThrows(IllegalStateException.class, () -> wordsService.insertWordsAndFail("gamma"));

		assertFalse(wordMapper.selectWords().contains("gamma"));
		assertFalse(clusterWordMapper.selectWords().contains("gamma"));
	}

}
