// Part of the speech stand-ins (stubs/cloud's /api/stt, stubs/llm's /v1/audio/transcriptions): no
// speech recognition. It decodes a toy tone code, the form in which the tests and the start command feed
// words to the microphone: each character is one 100 ms sine tone of 300 + 50·k Hz, k being its place in
// LETTERS. Other sound gives no text. Input: a 16-bit PCM WAV file (Buffer).
const LETTERS = " abcdefghijklmnopqrstuvwxyz0123456789'.,?";

function wavText(buf) {
  const at = buf.indexOf('data', 12);
  if (buf.toString('latin1', 0, 4) !== 'RIFF' || at < 0) throw new Error('not a WAV file');
  const rate = buf.readUInt32LE(24);
  const n = Math.min(buf.readUInt32LE(at + 4), buf.length - at - 8) >> 1;
  const s = new Int16Array(n);
  for (let i = 0; i < n; i++) s[i] = buf.readInt16LE(at + 8 + 2 * i);
  // from the first loud sample, one 100 ms block a character until a quiet block: a tone of f Hz
  // crosses zero f/5 times in 100 ms, so k = (crossings - 60) / 10
  const block = Math.floor(rate / 10);
  let out = '';
  for (let i = s.findIndex(v => Math.abs(v) > 1000); i >= 0 && i + block <= n; i += block) {
    let crossings = 0, energy = 0;
    for (let j = i + 1; j < i + block; j++) {
      energy += s[j] * s[j];
      if ((s[j] < 0) !== (s[j - 1] < 0)) crossings++;
    }
    if (Math.sqrt(energy / block) < 500) break;
    out += LETTERS[Math.round((crossings - 60) / 10)] || '';
  }
  return out.trim();
}

module.exports = { wavText };
