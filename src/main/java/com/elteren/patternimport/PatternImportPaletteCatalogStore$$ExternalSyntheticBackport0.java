/*
 * Declares an empty final class with no fields or methods.
 */
package com.elteren.patternimport;

public final class PatternImportPaletteCatalogStore$$ExternalSyntheticBackport0 {
}
