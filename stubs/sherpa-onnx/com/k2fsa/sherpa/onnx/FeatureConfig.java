// Stand-in for the sherpa-onnx library (com.k2fsa.sherpa.onnx), which no registry here serves.
// Only the classes and members the app calls (voice/OfflineWhisper.kt) are written. It does no
// speech recognition of its own: OfflineRecognizer refuses to start, so the app reports that
// offline voice could not start.
package com.k2fsa.sherpa.onnx;

/** Audio front-end settings: sample rate and feature dimension. */
public class FeatureConfig {
    public final int sampleRate;
    public final int featureDim;

    public FeatureConfig(int sampleRate, int featureDim) {
        this.sampleRate = sampleRate;
        this.featureDim = featureDim;
    }
}
