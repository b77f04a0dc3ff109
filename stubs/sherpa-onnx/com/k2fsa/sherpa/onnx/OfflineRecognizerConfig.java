// Stand-in for the sherpa-onnx library (com.k2fsa.sherpa.onnx), which no registry here serves.
// Only the classes and members the app calls (voice/OfflineWhisper.kt) are written. It does no
// speech recognition of its own: OfflineRecognizer refuses to start, so the app reports that
// offline voice could not start.
package com.k2fsa.sherpa.onnx;

/** Feature and model settings of a recognizer. */
public class OfflineRecognizerConfig {
    public final FeatureConfig featConfig;
    public final OfflineModelConfig modelConfig;

    public OfflineRecognizerConfig(FeatureConfig featConfig, OfflineModelConfig modelConfig) {
        this.featConfig = featConfig;
        this.modelConfig = modelConfig;
    }
}
