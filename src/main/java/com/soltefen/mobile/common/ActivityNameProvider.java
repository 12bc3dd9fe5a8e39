package com.soltefen.mobile.common;

import java.lang.annotation.Documented;

/**
 * Marks the constructors and methods that take part in naming the current activity (screen).
 * It has no @Target: it is placed on methods and on constructors.
 */
@Documented
public @interface ActivityNameProvider {
}
