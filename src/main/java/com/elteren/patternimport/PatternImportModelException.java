/*
 * Checked exception that carries a short code string next to its message, so callers can branch on
 * the code.
 */
package com.elteren.patternimport;

class PatternImportModelException extends Exception {
  final String code;

  PatternImportModelException(String code, String message) {
    super(message);
    this.code = code;
  }
}
