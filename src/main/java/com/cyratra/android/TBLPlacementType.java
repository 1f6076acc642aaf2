package com.cyratra.android;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an int that is a unit's placement type.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface TBLPlacementType {
}
