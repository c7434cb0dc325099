/*
 * Routes the same two mapper statements to different databases purely by annotation.
 * DynamicDataSourceAspect sets the routing name around annotated calls, so identical method bodies
 * read or write the master, east or west.
 */
package com.lantenex.hikari.example;

import com.lantenex.hikari.dynamic.TargetDataSource;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Unannotated methods run on the master; the others on the cluster that their annotation names.
 */
@Service
public class WordService {

	private final WordMapper wordMapper;

	public WordService(WordMapper wordMapper) {
		this.wordMapper = wordMapper;
	}

	/**
	 * Unannotated, so no routing name is set and the master serves.
	 */
	public void insertWord(String word) {
		wordMapper.insertWord(word);
	}

	@TargetDataSource(dataSourceName = "east")
	public void insertEastWord(String word) {
		wordMapper.insertWord(word);
	}

	public List<String> selectWords() {
		return wordMapper.selectWords();
	}

	@TargetDataSource(dataSourceName = "east")
	public List<String> selectEastWords() {
		return wordMapper.selectWords();
	}

	@TargetDataSource(dataSourceName = "west")
	public List<String> selectWestWords() {
		return wordMapper.selectWords();
	}

}
