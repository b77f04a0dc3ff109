// Stand-in for a language model: a small OpenAI-compatible server (/v1/models, /v1/chat/completions,
// streamed and not) that the OpenCode host uses as its model. The reply is computed from the last user
// message: "Echo: <text>". A line that plainly asks for a tool makes it call that tool instead, so that
// tool cards, permission and question prompts and diffs can run:
//   run: CMD                 -> the bash tool with command CMD
//   write: PATH: TEXT        -> the write tool (PATH gets TEXT)
//   ask: QUESTION? A / B     -> the question tool with options A and B
// After a tool result it answers "Tool result: <first line of the output>".
// It also stands in for a provider's speech to text (OpenRouter's POST /v1/audio/transcriptions,
// {model, input_audio: {data: base64 WAV, format}, language?} with a Bearer key -> {text}), which does
// no speech recognition: it reads the toy tone code of stubs/speech/tones.js (how the tests speak).
// Usage: node stubs/llm/server.js PORT
const http = require('http');
const port = Number(process.argv[2] || 4010);
const { wavText } = require('../speech/tones.js');

function text(content) {
  if (typeof content === 'string') return content;
  if (Array.isArray(content)) return content.filter(p => p.type === 'text').map(p => p.text).join('\n');
  return '';
}

function toolNamed(tools, name) {
  return (tools || []).map(t => t.function || t).find(f => f && f.name === name);
}

// What the model does next: { text } or { tool, args }
function decide(body) {
  const msgs = body.messages || [];
  const last = msgs[msgs.length - 1] || {};
  if (last.role === 'tool') {
    const out = text(last.content).split('\n').find(l => l.trim()) || '(no output)';
    return { text: 'Tool result: ' + out.trim() };
  }
  const user = [...msgs].reverse().find(m => m.role === 'user');
  const said = text(user && user.content).trim();
  for (const line of said.split('\n').map(l => l.trim())) {
    let m;
    if ((m = /^run:\s*(.+)$/i.exec(line)) && toolNamed(body.tools, 'bash'))
      return { tool: 'bash', args: { command: m[1], description: 'Runs ' + m[1] } };
    if ((m = /^write:\s*([^:]+):\s*(.*)$/i.exec(line)) && toolNamed(body.tools, 'write'))
      return { tool: 'write', args: { filePath: m[1].trim(), content: m[2] + '\n' } };
    if ((m = /^ask:\s*([^?]+\?)\s*(.*)$/i.exec(line)) && toolNamed(body.tools, 'question')) {
      const options = m[2].split('/').map(s => s.trim()).filter(Boolean).map(label => ({ label, description: label }));
      return { tool: 'question', args: { questions: [{ question: m[1].trim(), header: 'Question', options }] } };
    }
  }
  return { text: 'Echo: ' + (said || '(nothing)') };
}

function chunk(res, id, delta, finish) {
  res.write('data: ' + JSON.stringify({ id, object: 'chat.completion.chunk', created: Math.floor(Date.now() / 1000),
    model: 'echo', choices: [{ index: 0, delta, finish_reason: finish || null }] }) + '\n\n');
}

http.createServer((req, res) => {
  let raw = '';
  req.on('data', d => { raw += d; });
  req.on('end', () => {
    if (req.method === 'GET' && req.url.startsWith('/v1/models')) {
      res.writeHead(200, { 'content-type': 'application/json' });
      return res.end(JSON.stringify({ object: 'list', data: [{ id: 'echo', object: 'model', owned_by: 'stand-in' }] }));
    }
    if (req.method !== 'POST' || !/^\/v1\/(chat\/completions|audio\/transcriptions)/.test(req.url)) { res.writeHead(404); return res.end(); }
    let body;
    try { body = JSON.parse(raw || '{}'); } catch (e) { res.writeHead(400); return res.end('bad json'); }
    if (req.url.startsWith('/v1/audio/')) {
      const fail = (code, message) => { res.writeHead(code, { 'content-type': 'application/json' }); res.end(JSON.stringify({ error: { message } })); };
      if (!/^Bearer \S/.test(req.headers.authorization || '')) return fail(401, 'No key');
      const audio = body.input_audio || {};
      if (audio.format !== 'wav' || !audio.data) return fail(400, 'input_audio needs WAV data');
      try { var said = wavText(Buffer.from(audio.data, 'base64')); } catch (e) { return fail(400, e.message); }
      res.writeHead(200, { 'content-type': 'application/json' });
      return res.end(JSON.stringify({ text: said }));
    }
    const d = decide(body);
    const id = 'chatcmpl-' + Date.now();
    const call = d.tool && { id: 'call_' + Date.now(), type: 'function', function: { name: d.tool, arguments: JSON.stringify(d.args) } };
    const usage = { prompt_tokens: raw.length >> 2, completion_tokens: 8, total_tokens: (raw.length >> 2) + 8 };
    if (!body.stream) {
      res.writeHead(200, { 'content-type': 'application/json' });
      return res.end(JSON.stringify({ id, object: 'chat.completion', created: Math.floor(Date.now() / 1000), model: 'echo', usage,
        choices: [{ index: 0, finish_reason: call ? 'tool_calls' : 'stop',
          message: call ? { role: 'assistant', content: null, tool_calls: [call] } : { role: 'assistant', content: d.text } }] }));
    }
    res.writeHead(200, { 'content-type': 'text/event-stream', 'cache-control': 'no-cache' });
    if (call) {
      chunk(res, id, { role: 'assistant', tool_calls: [{ index: 0, ...call }] });
      chunk(res, id, {}, 'tool_calls');
    } else {
      const words = d.text.split(/(?<= )/);
      chunk(res, id, { role: 'assistant', content: '' });
      for (const w of words) chunk(res, id, { content: w });
      chunk(res, id, {}, 'stop');
    }
    res.write('data: ' + JSON.stringify({ id, object: 'chat.completion.chunk', choices: [], usage }) + '\n\n');
    res.end('data: [DONE]\n\n');
  });
}).listen(port, '127.0.0.1', () => console.log('llm stand-in on ' + port));
