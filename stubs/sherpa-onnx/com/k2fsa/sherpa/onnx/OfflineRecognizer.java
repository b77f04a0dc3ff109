// Stand-in for the sherpa-onnx library (com.k2fsa.sherpa.onnx), which no registry here serves.
// Only the classes and members the app calls (voice/OfflineWhisper.kt) are written. It does no
// speech recognition of its own: OfflineRecognizer refuses to start, so the app reports that
// offline voice could not start.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;
import java.io.File;

/**
 * The recognizer. The real one loads the model through native code; this stand-in checks that
 * the model files exist and then refuses to start, since it holds no recognition engine.
 */
public class OfflineRecognizer {
    private static final String NONE = "the sherpa-onnx library is not part of this build";

    public OfflineRecognizer(AssetManager assetManager, OfflineRecognizerConfig config) {
        OfflineModelConfig m = config.modelConfig;
        for (String path : new String[] {m.whisper.encoder, m.whisper.decoder, m.tokens}) {
            if (!new File(path).isFile()) throw new IllegalArgumentException("model file missing: " + path);
        }
        throw new UnsupportedOperationException(NONE);
    }

    public OfflineStream createStream() {
        return new OfflineStream();
    }

    public void decode(OfflineStream stream) {
        throw new UnsupportedOperationException(NONE);
    }

    public OfflineRecognizerResult getResult(OfflineStream stream) {
        throw new UnsupportedOperationException(NONE);
    }

    public void release() {
    }
}
