// Stand-in for the sherpa-onnx library (com.k2fsa.sherpa.onnx), which no registry here serves.
// Only the classes and members the app calls (voice/OfflineWhisper.kt) are written. It does no
// speech recognition of its own: OfflineRecognizer refuses to start, so the app reports that
// offline voice could not start.
package com.k2fsa.sherpa.onnx;

/** Result of decoding a stream. */
public class OfflineRecognizerResult {
    private final String text;

    public OfflineRecognizerResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
