/*
 * Reads the model settings from the bundled asset pattern_import_model_manifest.json. load reads
 * the whole asset as UTF-8 JSON and passes it to the private constructor, which copies top-level
 * fields and the nested "android" object's fields, then validates them. A missing key or wrong
 * type throws from the JSON getters, and invalid values throw from validate.
 */
package com.elteren.patternimport;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

class PatternImportModelManifest {
  final String version;
  final String arch;
  final int inputSize;
  final int numClasses;
  final double confidenceThreshold;
  final String backend;
  final String modelFile;

  private PatternImportModelManifest(JSONObject manifest) throws Exception {
    JSONObject android = manifest.getJSONObject("android");
    this.version = manifest.getString("version");
    this.arch = manifest.getString("arch");
    this.inputSize = manifest.getInt("inputSize");
    this.numClasses = manifest.getInt("numClasses");
    this.confidenceThreshold = manifest.getDouble("confidenceThreshold");
    this.backend = android.getString("backend");
    this.modelFile = android.getString("modelFile");
    validate();
  }

  static PatternImportModelManifest load(Context context) throws Exception {
    // try-with-resources closes the asset stream even if parsing or validation throws.
    try (InputStream inputStream = context.getAssets().open("pattern_import_model_manifest.json")) {
      JSONObject manifest = new JSONObject(new String(readAll(inputStream), StandardCharsets.UTF_8));
      return new PatternImportModelManifest(manifest);
    }
  }

  private static byte[] readAll(InputStream inputStream) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int read;
    while ((read = inputStream.read(buffer)) >= 0) {
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }

  /**
   * Checks only version, inputSize, numClasses and modelFile; arch, backend and
   * confidenceThreshold are accepted as parsed.
   */
  private void validate() {
    if (version.isEmpty() || inputSize <= 0 || numClasses <= 0 || modelFile.isEmpty()) {
      throw new IllegalStateException("Invalid model manifest");
    }
  }
}
