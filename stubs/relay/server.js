// Stand-in for the relay a shared phone dials out to (CloudConfig.RELAY_URL): the WebSocket
// GET /link/ws with "Authorization: Bearer <device token>" (framing written here by hand, RFC 6455),
// and an HTTP face for the phone's computers: any other request carrying the same
// "Authorization: Bearer <device token>" is handed to that phone over its socket as text frames
//   {"t":"req","id","method","path","headers","body":true?}, {"t":"body","id","d":<base64>,"last"?}
// and answered from the phone's {"t":"res","id","status","headers"}, {"t":"body",...} and
// {"t":"err","id","why"} (502); a caller that goes away sends {"t":"cancel","id"}. The relay takes
// any token (it cannot ask the cloud); with no phone on that token it answers 503.
// Usage: node stubs/relay/server.js PORT
const http = require('http');
const crypto = require('crypto');

const port = Number(process.argv[2] || 4031);
const phones = new Map();   // token -> socket
const CHUNK = 180 * 1024;

// ---------- WebSocket framing ----------

function frame(op, payload) {
  const n = payload.length;
  const head = n < 126 ? Buffer.from([0x80 | op, n])
    : n < 65536 ? Buffer.from([0x80 | op, 126, n >> 8, n & 255])
      : Buffer.concat([Buffer.from([0x80 | op, 127]), (() => { const b = Buffer.alloc(8); b.writeBigUInt64BE(BigInt(n)); return b; })()]);
  return Buffer.concat([head, payload]);
}

class Socket {
  constructor(sock, token) {
    this.sock = sock; this.token = token; this.buf = Buffer.alloc(0); this.parts = []; this.calls = new Map();
    sock.on('data', d => { this.buf = Buffer.concat([this.buf, d]); this.read(); });
    sock.on('close', () => this.gone());
    sock.on('error', () => this.gone());
  }
  send(obj) { if (!this.sock.destroyed) this.sock.write(frame(1, Buffer.from(JSON.stringify(obj)))); }
  // Frames from the phone arrive masked and may be split or fragmented.
  read() {
    for (;;) {
      const b = this.buf;
      if (b.length < 2) return;
      const fin = b[0] & 0x80, op = b[0] & 15, masked = b[1] & 0x80;
      let n = b[1] & 127, at = 2;
      if (n === 126) { if (b.length < 4) return; n = b.readUInt16BE(2); at = 4; }
      else if (n === 127) { if (b.length < 10) return; n = Number(b.readBigUInt64BE(2)); at = 10; }
      const mask = masked ? b.slice(at, at + 4) : null;
      if (masked) at += 4;
      if (b.length < at + n) return;
      const data = Buffer.from(b.slice(at, at + n));
      if (mask) for (let i = 0; i < data.length; i++) data[i] ^= mask[i & 3];
      this.buf = b.slice(at + n);
      if (op === 8) { this.sock.end(frame(8, data.slice(0, 2))); return this.gone(); }
      if (op === 9) { this.sock.write(frame(10, data)); continue; }
      if (op === 10) continue;
      if (op !== 0) this.op = op;
      this.parts.push(data);
      if (!fin) continue;
      const whole = Buffer.concat(this.parts); this.parts = [];
      if (this.op === 1) this.message(whole.toString('utf8'));
    }
  }
  message(text) {
    let f; try { f = JSON.parse(text); } catch { return; }
    const call = this.calls.get(f.id);
    if (!call) return;
    if (f.t === 'res') {
      const headers = {};
      for (const [k, v] of Object.entries(f.headers || {})) if (!['content-length', 'transfer-encoding', 'connection'].includes(k.toLowerCase())) headers[k] = v;
      call.res.writeHead(f.status, headers);
    } else if (f.t === 'body') {
      if (f.d) call.res.write(Buffer.from(f.d, 'base64'));
      if (f.last) { this.calls.delete(f.id); call.res.end(); }
    } else if (f.t === 'err') {
      this.calls.delete(f.id);
      if (!call.res.headersSent) { call.res.writeHead(502, { 'Content-Type': 'application/json' }); call.res.end(JSON.stringify({ message: 'The phone could not answer: ' + f.why })); }
      else call.res.destroy();
    }
  }
  gone() {
    if (phones.get(this.token) === this) phones.delete(this.token);
    for (const c of this.calls.values()) { if (!c.res.headersSent) { c.res.writeHead(502); c.res.end(); } else c.res.destroy(); }
    this.calls.clear();
    if (!this.sock.destroyed) this.sock.destroy();
  }
  // One HTTP request handed to the phone.
  carry(req, res, body) {
    const id = crypto.randomBytes(6).toString('hex');
    this.calls.set(id, { res });
    this.send({ t: 'req', id, method: req.method, path: req.url, headers: req.headers, ...(body.length ? { body: true } : {}) });
    for (let i = 0; i < body.length; i += CHUNK) {
      const last = i + CHUNK >= body.length;
      this.send({ t: 'body', id, d: body.slice(i, i + CHUNK).toString('base64'), ...(last ? { last: true } : {}) });
    }
    res.on('close', () => { if (this.calls.delete(id)) this.send({ t: 'cancel', id }); });
  }
}

const bearer = req => String(req.headers.authorization || '').replace(/^Bearer /, '');

const server = http.createServer((req, res) => {
  const token = bearer(req);
  const phone = token && phones.get(token);
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => {
    if (!phone) { res.writeHead(503, { 'Content-Type': 'application/json' }); return res.end(JSON.stringify({ message: 'That phone is not linked now' })); }
    phone.carry(req, res, Buffer.concat(chunks));
  });
});

server.on('upgrade', (req, sock) => {
  const token = bearer(req);
  const key = req.headers['sec-websocket-key'];
  if (new URL(req.url, 'http://x').pathname !== '/link/ws' || !key) { sock.end('HTTP/1.1 404 Not Found\r\nConnection: close\r\n\r\n'); return; }
  if (!token) { sock.end('HTTP/1.1 401 Unauthorized\r\nConnection: close\r\n\r\n'); return; }
  const accept = crypto.createHash('sha1').update(key + '258EAFA5-E914-47DA-95CA-C5AB0DC85B11').digest('base64');
  sock.write('HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: ' + accept + '\r\n\r\n');
  const old = phones.get(token);
  if (old) old.gone();
  phones.set(token, new Socket(sock, token));
});

server.listen(port, '127.0.0.1', () => console.log('relay stand-in on http://127.0.0.1:' + port));
