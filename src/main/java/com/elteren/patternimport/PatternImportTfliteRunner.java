/*
 * Runs a TensorFlow Lite image classifier through a pool of interpreters that all load the same
 * direct-buffer copy of the model. classify turns RGBA bytes into a 1×H×W×3 float tensor sized
 * from the first interpreter's input shape. It runs that tensor on the pool member picked by
 * poolIndex and converts the logits into top-K predictions whose class ids come from the supplied
 * labels. warmup performs one such run so problems show up early, and after close every
 * classification throws.
 */
package com.elteren.patternimport;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.tensorflow.lite.Interpreter;

class PatternImportTfliteRunner implements AutoCloseable {
    private static final String TAG = "PatternImport";

    private final ByteBuffer modelBuffer;
    private final List<Interpreter> interpreters = new ArrayList<>();

    PatternImportTfliteRunner(byte[] modelBytes, int poolSize) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(modelBytes.length);
        // put leaves the position at the end; the rewind resets it to zero so each interpreter
        // reads the model from its start, and calling rewind through Buffer links against the
        // method every Java runtime has.
        buffer.put(modelBytes);
        ((Buffer) buffer).rewind();
        // The caller's array is overwritten with zeros once copied, so it cannot serve as model
        // data afterwards.
        java.util.Arrays.fill(modelBytes, (byte) 0);
        modelBuffer = buffer;
        // A pool size of zero or less still creates one interpreter.
        int count = Math.max(1, poolSize);
        for (int i = 0; i < count; i++) {
            interpreters.add(newInterpreter());
        }
        int[] inputShape = primaryInterpreter().getInputTensor(0).shape();
        int[] outputShape = primaryInterpreter().getOutputTensor(0).shape();
        Log.i(TAG, String.format(Locale.US,
                "[CNN] TFLite ready pool=%d input=%s output=%s",
                interpreters.size(),
                java.util.Arrays.toString(inputShape),
                java.util.Arrays.toString(outputShape)));
    }

    /**
     * Takes the last dimension of the first output tensor, e.g. shape [1, 40] gives 40, which also
     * sizes the logits array in classify.
     */
    int numClasses() {
        int[] outputShape = primaryInterpreter().getOutputTensor(0).shape();
        return outputShape[outputShape.length - 1];
    }

    boolean isReady() {
        return !interpreters.isEmpty();
    }

    List<PatternImportCnnPrediction> classify(
            byte[] rgba,
            PatternImportClassLabels labels,
            int topK,
            int poolIndex) {
        return classify(rgba, labels, topK, poolIndex, true);
    }

    List<PatternImportCnnPrediction> classify(
            byte[] rgba,
            PatternImportClassLabels labels,
            int topK,
            int poolIndex,
            boolean applyInferencePrior) {
        int[] inputShape = primaryInterpreter().getInputTensor(0).shape();
        // The shape is read as NHWC, so [1, 224, 224, 3] gives height and width 224; shorter
        // shapes fall back to TARGET.
        int modelHeight = inputShape.length >= 2 ? inputShape[1] : PatternImportCnnConstants.TARGET;
        int modelWidth = inputShape.length >= 3 ? inputShape[2] : PatternImportCnnConstants.TARGET;
        int numClasses = numClasses();
        float[][][][] input = new float[1][modelHeight][modelWidth][3];
        PatternImportCnnPreprocess.fillNhwc(rgba, modelHeight, modelWidth, input[0]);
        float[][] logits = new float[1][numClasses];
        Interpreter interpreter = interpreterAt(poolIndex);
        // Interpreters are not thread-safe, so callers sharing a pool index are serialized here
        // while different indices can run in parallel.
        synchronized (interpreter) {
            interpreter.run(input, logits);
        }
        return predictionsFromLogits(logits[0], labels, topK, numClasses, applyInferencePrior);
    }

    void warmup(PatternImportClassLabels labels) throws Exception {
        // One cell of constant bytes is enough to exercise the full preprocess, inference and
        // top-K path.
        byte[] dummy = new byte[PatternImportCnnConstants.BYTES_PER_CELL];
        java.util.Arrays.fill(dummy, (byte) -128);
        List<PatternImportCnnPrediction> top = classify(dummy, labels, 1, 0);
        if (top.isEmpty()) {
            throw new IllegalStateException("TFLite warmup returned empty predictions");
        }
        Log.i(TAG, "[CNN] TFLite warmup ok classes=" + numClasses()
                + " top1=" + top.get(0).classId);
    }

    @Override
    public void close() {
        for (Interpreter interpreter : interpreters) {
            interpreter.close();
        }
        interpreters.clear();
    }

    private Interpreter primaryInterpreter() {
        return interpreterAt(0);
    }

    private Interpreter interpreterAt(int poolIndex) {
        if (interpreters.isEmpty()) {
            throw new IllegalStateException("TFLite runner is closed");
        }
        // Pool indices wrap, e.g. with three interpreters index 7 uses interpreter 1.
        return interpreters.get(poolIndex % interpreters.size());
    }

    private List<PatternImportCnnPrediction> predictionsFromLogits(
            float[] rawLogits,
            PatternImportClassLabels labels,
            int topK,
            int numClasses,
            boolean applyInferencePrior) {
        // The prior, when enabled, adjusts the aggregated logits in place before they are ranked.
        float[] logits = PatternImportCnnSoftmax.aggregateLogits(rawLogits, numClasses);
        if (applyInferencePrior) {
            PatternImportInferencePrior.applyToLogits(logits);
        }
        List<PatternImportCnnSoftmax.Entry> top = PatternImportCnnSoftmax.topK(logits, topK);
        List<PatternImportCnnPrediction> predictions = new ArrayList<>(top.size());
        for (PatternImportCnnSoftmax.Entry entry : top) {
            predictions.add(new PatternImportCnnPrediction(
                    labels.classIdFor(entry.index),
                    entry.prob));
        }
        return predictions;
    }

    private Interpreter newInterpreter() {
        Interpreter.Options options = new Interpreter.Options();
        // Each pool member uses two threads, so a pool of N can use up to 2N inference threads.
        options.setNumThreads(2);
        options.setUseXNNPACK(false);
        return new Interpreter(modelBuffer, options);
    }
}
