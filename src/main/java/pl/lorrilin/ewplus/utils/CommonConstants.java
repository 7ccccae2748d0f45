/*
 * Path fragments and separators shared by resource, image, report and document code. Interface
 * fields are implicitly public static final.
 */
package pl.lorrilin.ewplus.utils;

public interface CommonConstants {
	final static String RESOURCE_PATH = "/resources"; 
	final static String IMAGES_PATH = "/images"; 
	final static String REPORTS_PATH = "/reports";
	final static String DOCS_PATH = "/docs";
	final static String TESTS_PATH = "/testdocs";
	
	final static String FILE_NAME_SEPERATOR = "/";
	/**
	 * As a regex, this matches an optional colon followed by one backslash.
	 */
	final static String FILE_NAME_SEPERATOR_REGEX = ":?\\\\";
	final static String DOCS_ID_SEPARATOR = "_";

}
