/*
 * Checked exception whose message is a short code such as checkpoint_unavailable.
 */
package com.elteren.patternimport;

class PatternImportRecognitionException extends Exception {
    PatternImportRecognitionException(String message) {
        super(message);
    }
}
