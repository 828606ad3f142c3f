package com.ralnevan.annotations.proguard;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a type or member that the obfuscator must keep under its name. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface PublicAPI {
}
