// Stand-in for the sherpa-onnx library (com.k2fsa.sherpa.onnx), which no registry here serves.
// Only the classes and members the app calls (voice/OfflineWhisper.kt) are written. It does no
// speech recognition of its own: OfflineRecognizer refuses to start, so the app reports that
// offline voice could not start.
package com.k2fsa.sherpa.onnx;

/** Files and options of a Whisper model. */
public class OfflineWhisperModelConfig {
    public final String encoder;
    public final String decoder;
    public final String language;
    public final String task;
    public final int tailPaddings;

    public OfflineWhisperModelConfig(String encoder, String decoder, String language, String task, int tailPaddings) {
        this.encoder = encoder;
        this.decoder = decoder;
        this.language = language;
        this.task = task;
        this.tailPaddings = tailPaddings;
    }
}
