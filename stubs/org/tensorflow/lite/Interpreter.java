// Stand-in for TensorFlow Lite (its native runtime can't load here): runs the colour model that
// com.privalix.stubs.ModelServer serves, a UTF-8 JSON object:
//   {"format": "colour-reference-v1", "input": [1, H, W, 3], "output": [1, N],
//    "inputMean": m, "inputStd": s, "logitScale": k, "classes": ["#RRGGBB", ...]}
// A pixel of the float NHWC input reads as value * s + m on the 0-255 scale; the logit of class i is
// -k times the RGB distance between the mean colour of the cell's middle half and classes[i].
package org.tensorflow.lite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class Interpreter implements AutoCloseable {

    private final Tensor input;
    private final Tensor output;
    private final float inputMean;
    private final float inputStd;
    private final float logitScale;
    private final int[] classColours;
    private boolean closed;

    public Interpreter(ByteBuffer model, Options options) {
        ByteBuffer view = model.duplicate();
        view.rewind();
        byte[] bytes = new byte[view.remaining()];
        view.get(bytes);
        try {
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (!"colour-reference-v1".equals(json.getString("format"))) {
                throw new IllegalArgumentException("unknown model format " + json.getString("format"));
            }
            input = new Tensor(ints(json.getJSONArray("input")));
            output = new Tensor(ints(json.getJSONArray("output")));
            inputMean = (float) json.getDouble("inputMean");
            inputStd = (float) json.getDouble("inputStd");
            logitScale = (float) json.getDouble("logitScale");
            JSONArray classes = json.getJSONArray("classes");
            classColours = new int[classes.length()];
            for (int i = 0; i < classColours.length; i++) {
                classColours[i] = Integer.parseInt(classes.getString(i).substring(1), 16);
            }
        } catch (JSONException | NumberFormatException e) {
            throw new IllegalArgumentException("not a model this interpreter reads", e);
        }
        if (classColours.length != output.shape()[output.shape().length - 1]) {
            throw new IllegalArgumentException("output shape does not match the class count");
        }
    }

    public Tensor getInputTensor(int index) {
        checkOpen();
        return input;
    }

    public Tensor getOutputTensor(int index) {
        checkOpen();
        return output;
    }

    /** Takes float[batch][H][W][3] and fills float[batch][classes]. */
    public void run(Object inputs, Object outputs) {
        checkOpen();
        float[][][][] cells = (float[][][][]) inputs;
        float[][] logits = (float[][]) outputs;
        int[] shape = input.shape();
        for (int b = 0; b < cells.length; b++) {
            float[][][] cell = cells[b];
            if (cell.length != shape[1] || cell[0].length != shape[2] || logits[b].length != classColours.length) {
                throw new IllegalArgumentException("input or output does not match the model's shapes");
            }
            float[] mean = new float[3];
            int count = 0;
            for (int y = shape[1] / 4; y < shape[1] * 3 / 4; y++) {
                for (int x = shape[2] / 4; x < shape[2] * 3 / 4; x++, count++) {
                    for (int c = 0; c < 3; c++) {
                        mean[c] += cell[y][x][c] * inputStd + inputMean;
                    }
                }
            }
            for (int k = 0; k < classColours.length; k++) {
                double squares = 0;
                for (int c = 0; c < 3; c++) {
                    double difference = mean[c] / count - ((classColours[k] >> (16 - 8 * c)) & 0xFF);
                    squares += difference * difference;
                }
                logits[b][k] = (float) (-logitScale * Math.sqrt(squares));
            }
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Interpreter has already been closed");
        }
    }

    private static int[] ints(JSONArray array) throws JSONException {
        int[] out = new int[array.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = array.getInt(i);
        }
        return out;
    }

    public static class Options {

        // One Java thread runs the stand-in's arithmetic and there is no XNNPACK delegate, so these
        // settings are taken and not used.
        public Options setNumThreads(int numThreads) {
            return this;
        }

        public Options setUseXNNPACK(boolean useXNNPACK) {
            return this;
        }
    }
}
