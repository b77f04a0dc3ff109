// Stand-in for the sherpa-onnx library (com.k2fsa.sherpa.onnx), which no registry here serves.
// Only the classes and members the app calls (voice/OfflineWhisper.kt) are written. It does no
// speech recognition of its own: OfflineRecognizer refuses to start, so the app reports that
// offline voice could not start.
package com.k2fsa.sherpa.onnx;

/** Audio handed to a recognizer: the samples accepted so far. */
public class OfflineStream {
    private float[] samples = new float[0];
    private int sampleRate;

    public void acceptWaveform(float[] more, int sampleRate) {
        float[] all = java.util.Arrays.copyOf(samples, samples.length + more.length);
        System.arraycopy(more, 0, all, samples.length, more.length);
        samples = all;
        this.sampleRate = sampleRate;
    }

    public void release() {
        samples = new float[0];
    }
}
