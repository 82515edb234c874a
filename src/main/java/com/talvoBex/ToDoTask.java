/*
 * Declares an empty class with no fields or methods.
 */
package com.talvoBex;

public class ToDoTask {
}
