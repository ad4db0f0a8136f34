/*
 * Pairs the id of a written draft project with the path of its file.
 */
package com.elteren.patternimport;

class PatternImportDraftWriteResult {
    final String projectId;
    final String filePath;

    PatternImportDraftWriteResult(String projectId, String filePath) {
        this.projectId = projectId;
        this.filePath = filePath;
    }
}
