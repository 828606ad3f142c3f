package com.ralnevan.global.android.models;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a field or method whose value is exposed under the given key name.
 * Field - its value is read
 * Method - it is invoked, so it must NOT take any parameters and must return a value.
 */
@Inherited
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ExposeValue {
	/**
	 * Key path under which the value is written. Dots in it nest the value inside child objects.
	 */
	String name();
}
