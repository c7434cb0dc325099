/*
 * MyBatis mapper that stores one word and reads back all stored words.
 */
package com.lantenex.hikari.example;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface WordMapper {

	void insertWord(String word);

	List<String> selectWords();

}
