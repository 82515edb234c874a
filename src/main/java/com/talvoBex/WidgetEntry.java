/*
 * Declares a class whose constructor accepts a date string and a text string.
 */
package com.talvoBex;

public class WidgetEntry{
	public  WidgetEntry(String itemdate,String itemtext) {
		
	}
}
