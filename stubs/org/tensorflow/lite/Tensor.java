// Stand-in for TensorFlow Lite (its native runtime can't load here): a tensor of the stand-in, its shape.
package org.tensorflow.lite;

public final class Tensor {

    private final int[] shape;

    Tensor(int[] shape) {
        this.shape = shape.clone();
    }

    public int[] shape() {
        return shape.clone();
    }
}
