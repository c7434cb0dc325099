/*
 * Checks, through the example application, that each call reaches the data source its
 * @TargetDataSource names. Unannotated calls run on the master, and east and west calls on those
 * clusters. A class annotation covers its unannotated methods, and a method annotation overrides
 * it. A name outside the cluster set falls back to the master, and a call that throws leaves no
 * row and no name behind.
 */
package com.lantenex.hikari.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lantenex.hikari.example.ExampleApplication;
import com.lantenex.hikari.example.WordMapper;
import com.lantenex.hikari.example.WordService;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.stereotype.Service;

/**
 * ProbeService is listed here because it sits in this test's package, outside the package the
 * example application scans.
 */
@SpringBootTest(classes = {ExampleApplication.class, DynamicDataSourceTest.ProbeService.class})
class DynamicDataSourceTest {

	@Service("probeService")
	@TargetDataSource(dataSourceName = "west")
	static class ProbeService {

		@Autowired
		WordMapper wordMapper;

		public void insertWestWord(String word) {
			wordMapper.insertWord(word);
		}

		/**
		 * The method annotation wins, so aroundClass skips this call; north is not in
		 * dataSourceIds, so no name is set and the insert runs on the master.
		 */
		@TargetDataSource(dataSourceName = "north")
		public void insertUnknownWord(String word) {
			wordMapper.insertWord(word);
		}

		@TargetDataSource(dataSourceName = "east")
		public void insertEastWordAndFail(String word) {
			wordMapper.insertWord(word);
			throw new IllegalStateException("after the write");
		}

	}

	@Autowired
	WordService wordService;

	@Autowired
	ProbeService probeService;

	@Test
	void wordsGoToTheNamedDataSourceOnly() {
		wordService.insertWord("alpha");
		wordService.insertEastWord("beta");

		// Checks use contains rather than whole lists, since rows written by other tests in the
		// same context may still be there.
		assertTrue(wordService.selectWords().contains("alpha"));
		assertFalse(wordService.selectWords().contains("beta"));
		assertTrue(wordService.selectEastWords().contains("beta"));
		assertFalse(wordService.selectEastWords().contains("alpha"));
		assertFalse(wordService.selectWestWords().contains("alpha"));
		assertFalse(wordService.selectWestWords().contains("beta"));
	}

	@Test
	void classAnnotationAppliesAndUnknownNameRunsOnMaster() {
		probeService.insertWestWord("gamma");
		probeService.insertUnknownWord("delta");

		assertTrue(wordService.selectWestWords().contains("gamma"));
		assertFalse(wordService.selectWords().contains("gamma"));
		assertTrue(wordService.selectWords().contains("delta"));
		assertFalse(wordService.selectWestWords().contains("delta"));
	}

	@Test
	void failedCallIsRolledBackOnItsClusterAndNameCleared() {
		assertThrows(IllegalStateException.class, () -> probeService.insertEastWordAndFail("epsilon"));

		assertFalse(wordService.selectEastWords().contains("epsilon"));
		assertFalse(wordService.selectWords().contains("epsilon"));
		// The aspect's finally block clears the name even though the call threw.
		assertNull(DynamicDataSourceContextHolder.getDataSourceName());
	}

	@Test
	void idsHoldOnlyClusterNames() {
		// Set equality compares contents only, so the HashSet matches Set.of; north is absent,
		// which is why it falls back to the master.
		assertEquals(Set.of("east", "west"), DynamicDataSourceContextHolder.dataSourceIds);
	}

}
