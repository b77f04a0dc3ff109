// Stand-in for the sherpa-onnx library (com.k2fsa.sherpa.onnx), which no registry here serves.
// Only the classes and members the app calls (voice/OfflineWhisper.kt) are written. It does no
// speech recognition of its own: OfflineRecognizer refuses to start, so the app reports that
// offline voice could not start.
package com.k2fsa.sherpa.onnx;

/** Which model to run, its tokens file and thread count. */
public class OfflineModelConfig {
    public final OfflineWhisperModelConfig whisper;
    public final int numThreads;
    public final String modelType;
    public final String tokens;

    public OfflineModelConfig(OfflineWhisperModelConfig whisper, int numThreads, String modelType, String tokens) {
        this.whisper = whisper;
        this.numThreads = numThreads;
        this.modelType = modelType;
        this.tokens = tokens;
    }
}
