/*
 * Immutable snapshot of what the import flow should display, as one of four kinds. Each factory
 * fills only the fields its kind uses and sets the rest to 0, "" or null, so readers branch on
 * kind before touching the other fields.
 */
package com.elteren.patternimport;

final class PatternImportFlowDisplayPhase {

    enum Kind {
        WAITING_FOR_IMAGE,
        BUILDING_INDEX,
        READY,
        PICK_ERROR
    }

    final Kind kind;
    /**
     * Set only by buildingIndex. Every other kind gets 0.
     */
    final float indexProgress;
    /**
     * Set only by buildingIndex. Every other kind gets "".
     */
    final String indexMessage;
    /**
     * info, navigator and boundary are set only by ready. Every other kind gets null for all
     * three.
     */
    final PatternImportImageInfo info;
    final PatternImportTileNavigator navigator;
    final PatternImportGridBoundaryResult boundary;
    /**
     * Non-null only for the PICK_ERROR kind.
     */
    final String pickError;

    /**
     * Private, so instances come only from the four factories below.
     */
    private PatternImportFlowDisplayPhase(
            Kind kind,
            float indexProgress,
            String indexMessage,
            PatternImportImageInfo info,
            PatternImportTileNavigator navigator,
            PatternImportGridBoundaryResult boundary,
            String pickError) {
        this.kind = kind;
        this.indexProgress = indexProgress;
        this.indexMessage = indexMessage;
        this.info = info;
        this.navigator = navigator;
        this.boundary = boundary;
        this.pickError = pickError;
    }

    static PatternImportFlowDisplayPhase waitingForImage() {
        return new PatternImportFlowDisplayPhase(Kind.WAITING_FOR_IMAGE, 0, "", null, null, null, null);
    }

    static PatternImportFlowDisplayPhase buildingIndex(float progress, String message) {
        return new PatternImportFlowDisplayPhase(Kind.BUILDING_INDEX, progress, message, null, null, null, null);
    }

    static PatternImportFlowDisplayPhase ready(
            PatternImportImageInfo info,
            PatternImportTileNavigator navigator,
            PatternImportGridBoundaryResult boundary) {
        return new PatternImportFlowDisplayPhase(Kind.READY, 0, "", info, navigator, boundary, null);
    }

    static PatternImportFlowDisplayPhase pickError(String message) {
        return new PatternImportFlowDisplayPhase(Kind.PICK_ERROR, 0, "", null, null, null, message);
    }
}
