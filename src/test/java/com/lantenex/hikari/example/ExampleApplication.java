package com.lantenex.hikari.example;

import com.lantenex.hikari.dynamic.DataSourceConfigurer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;

/**
 * Example of the dynamic configuration on a master and two clusters (east, west) in in-memory H2.
 * Each word given on the command line is written to the master and to the east cluster; then what
 * every data source holds is printed.
 */
@SpringBootApplication
@Import(DataSourceConfigurer.class)
public class ExampleApplication {

	public static void main(String[] args) {
		try (ConfigurableApplicationContext context =
			SpringApplication.run(ExampleApplication.class, args)) {
			WordService wordService = context.getBean(WordService.class);
			for (String word : args) {
				wordService.insertWord(word);
				wordService.insertEastWord(word);
			}
			System.out.println("master: " + wordService.selectWords());
			System.out.println("east: " + wordService.selectEastWords());
			System.out.println("west: " + wordService.selectWestWords());
		}
	}

}
