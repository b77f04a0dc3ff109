// Stand-in for a linked computer (the app's helper on the user's computer) as the phone reaches it at
// the URL the cloud lists for it. Everything asks for Basic pocketcrew:<PC_KEY>, except the direct
// (LAN) routes /files/<op> and /remote/<op>, which ask for the x-pc-auth header
// "<ts>.<nonce>.<hex HMAC-SHA256(lan key, ts\nnonce\nMETHOD\npath?query)>" instead.
//   /__link/files/...     the shared folder (card, ping, lan, plan, get, put, done), kept in step with
//                         the phone's by a plan of actions per peer
//   /__link/psync/...     project folders for the phone (paths, link, unlink, plan, pull, push, done,
//                         chats, exportChat, importChat, chatsDone); chats come from the opencode host
//   /__link/claude/...    saved Claude Code conversations (list, read, link)
//   /__link/design/...    designs (list, get, save, peek, export, asset)
//   /__link/connectors    saved MCP connectors (GET; POST op save/remove/signin/diagnose/sync/open)
//   /__link/mcp           an MCP server (JSON-RPC over POST) with pc_info, pc_read_file, pc_write_file, pc_open
//   /__link/remote/...    remote control: info, screen, input, quick, stop, clipboard, open. The "screen"
//                         is a drawn PNG showing the input that arrived.
//   anything else         the OpenCode API, handed on to the opencode host (OC_URL, Basic opencode:OC_PASSWORD)
// All it keeps lives in its folder: shared/, projects/, claude/, designs/, state.json.
// Usage: node stubs/computer/server.js PORT [FOLDER]
//   env: OC_URL (http://127.0.0.1:4096), OC_PASSWORD (test-pass), PC_KEY (k), PC_NAME (Desk)
const http = require('http');
const https = require('https');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const zlib = require('zlib');

const port = Number(process.argv[2] || 4030);
const root = path.resolve(process.argv[3] || '/tmp/pc-' + port);
const OC = new URL(process.env.OC_URL || 'http://127.0.0.1:4096');
const OC_AUTH = 'Basic ' + Buffer.from('opencode:' + (process.env.OC_PASSWORD || 'test-pass')).toString('base64');
const KEY = process.env.PC_KEY || 'k';
const NAME = process.env.PC_NAME || 'Desk';
const W = 640, H = 400;
const QUICK = ['vol-down', 'vol-up', 'mute', 'play', 'prev', 'next', 'desktop', 'lock', 'sleep', 'restart', 'shutdown'];

const dir = (...p) => path.join(root, ...p);
for (const d of ['shared', 'projects', 'claude', 'designs']) fs.mkdirSync(dir(d), { recursive: true });
// A first project and a saved conversation, so there is something to bring over and carry on.
if (!fs.readdirSync(dir('projects')).length) {
  fs.mkdirSync(dir('projects', 'demo'), { recursive: true });
  fs.writeFileSync(dir('projects', 'demo', 'README.md'), '# Demo\nA project on the computer.\n');
}
if (!fs.readdirSync(dir('claude')).length) {
  fs.mkdirSync(dir('claude', 'demo'), { recursive: true });
  fs.writeFileSync(dir('claude', 'demo', 'c1.json'), JSON.stringify({
    title: 'Fix the build', dir: dir('projects', 'demo'), branch: 'main', updated: Date.now(), files: 1,
    messages: [{ role: 'user', text: 'Why does the build fail?' }, { role: 'assistant', text: 'A missing import in main.js.' }],
  }));
}
const stateFile = dir('state.json');
const st = Object.assign({ lanKey: crypto.randomBytes(16).toString('hex'), peers: {}, psync: {}, connectors: {},
  clipboard: '', inputs: [], opened: [], quick: [], links: [] }, fs.existsSync(stateFile) ? JSON.parse(fs.readFileSync(stateFile, 'utf8')) : {});
const save = () => fs.writeFileSync(stateFile, JSON.stringify(st, null, 1));
save();

function send(res, status, body, headers = {}) {
  if (Buffer.isBuffer(body)) { res.writeHead(status, headers); return res.end(body); }
  res.writeHead(status, Object.assign({ 'Content-Type': 'application/json; charset=utf-8' }, headers));
  res.end(body === undefined ? '' : JSON.stringify(body));
}
const fail = (res, status, message) => send(res, status, { message });
class Bad extends Error { constructor(status, message) { super(message); this.status = status; } }

// ---------- checks ----------

function basicOk(req) { return req.headers.authorization === 'Basic ' + Buffer.from('pocketcrew:' + KEY).toString('base64'); }
const nonces = new Map();
function signedOk(req) {
  const [ts, nonce, sig] = String(req.headers['x-pc-auth'] || '').split('.');
  if (!ts || !nonce || !sig || Math.abs(Date.now() - Number(ts)) > 300000 || nonces.has(nonce)) return false;
  const want = crypto.createHmac('sha256', st.lanKey).update(`${ts}\n${nonce}\n${req.method}\n${req.url}`).digest('hex');
  if (want.length !== sig.length || !crypto.timingSafeEqual(Buffer.from(want), Buffer.from(sig))) return false;
  nonces.set(nonce, Date.now());
  for (const [n, t] of nonces) if (Date.now() - t > 600000) nonces.delete(n);
  return true;
}

// A relative path that stays inside base, or an error.
function inside(base, rel) {
  const f = path.resolve(base, String(rel || ''));
  if (!rel || !f.startsWith(base + path.sep) || String(rel).split('/').some(s => s === '..' || s.startsWith('.'))) throw new Bad(400, 'Bad path: ' + rel);
  return f;
}
function walk(base, each, rel = '') {
  for (const e of fs.existsSync(path.join(base, rel)) ? fs.readdirSync(path.join(base, rel), { withFileTypes: true }) : []) {
    if (e.name.startsWith('.') || e.name === 'node_modules') continue;
    const r = rel ? rel + '/' + e.name : e.name;
    if (e.isDirectory()) walk(base, each, r); else if (e.isFile()) each(r, path.join(base, r));
  }
}
function writeAtomic(f, bytes, mtime) {
  fs.mkdirSync(path.dirname(f), { recursive: true });
  const tmp = path.join(path.dirname(f), '.' + path.basename(f) + '.' + process.pid + '.part');
  fs.writeFileSync(tmp, bytes);
  if (mtime) fs.utimesSync(tmp, new Date(), new Date(Number(mtime)));
  fs.renameSync(tmp, f);
}
function toTrash(base, f) {
  if (!fs.existsSync(f)) return true;
  fs.mkdirSync(path.join(base, '.trash'), { recursive: true });
  fs.renameSync(f, path.join(base, '.trash', Date.now() + '-' + path.basename(f)));
  return true;
}

// ---------- the opencode host ----------

function oc(method, p, body) {
  return new Promise((resolve, reject) => {
    const data = body === undefined ? null : Buffer.from(JSON.stringify(body));
    const r = http.request({ host: OC.hostname, port: OC.port, method, path: p,
      headers: Object.assign({ authorization: OC_AUTH, accept: 'application/json' }, data ? { 'content-type': 'application/json', 'content-length': data.length } : {}) }, res => {
      const c = []; res.on('data', x => c.push(x));
      res.on('end', () => {
        const t = Buffer.concat(c).toString('utf8');
        if (res.statusCode >= 400) return reject(new Bad(502, 'The agents here answered ' + res.statusCode));
        resolve(t ? JSON.parse(t) : null);
      });
    });
    r.on('error', e => reject(new Bad(502, 'The agents here are not answering: ' + e.message)));
    r.end(data);
  });
}
function proxy(req, res) {
  const headers = Object.assign({}, req.headers, { host: OC.host, authorization: OC_AUTH });
  const up = http.request({ host: OC.hostname, port: OC.port, method: req.method, path: req.url, headers }, r => {
    res.writeHead(r.statusCode, r.headers);
    r.pipe(res);
  });
  up.on('error', e => { if (!res.headersSent) fail(res, 502, 'The agents here are not answering: ' + e.message); else res.end(); });
  req.pipe(up);
}
const q = (u, k) => u.searchParams.get(k);
const enc = encodeURIComponent;

// ---------- shared folder ----------

const SHARED = dir('shared');
function card() { return { relayMax: 20971520, key: st.lanKey, port, now: Date.now(), addrs: ['127.0.0.1'] }; }
function listShared() { const out = {}; walk(SHARED, (r, f) => { const s = fs.statSync(f); out[r] = [s.size, Math.round(s.mtimeMs)]; }); return out; }
const same = (a, b) => a && b && a[0] === b[0] && Math.abs(a[1] - b[1]) < 2000;

// The plan: a file on one side only goes over unless it was known to both (then the other side
// deleted it); a file on both sides that differs goes the way of the newer copy.
function plan(peer, body, reset) {
  const p = st.peers[peer] = reset || !st.peers[peer] ? { known: {} } : st.peers[peer];
  p.name = body.name;
  const phone = body.files || {}, pc = listShared(), busy = new Set(body.busy || []);
  const actions = [];
  for (const rel of new Set([...Object.keys(phone), ...Object.keys(pc)])) {
    if (busy.has(rel)) continue;
    const a = phone[rel], b = pc[rel], k = p.known[rel];
    if (same(a, b)) { p.known[rel] = b; continue; }
    if (a && !b) {
      if (same(a, k)) actions.push({ op: 'trash', p: rel }); else actions.push({ op: 'put', p: rel, size: a[0], m: a[1] });
    } else if (b && !a) {
      if (same(b, k)) { toTrash(SHARED, path.join(SHARED, rel)); delete p.known[rel]; } else actions.push({ op: 'get', p: rel, size: b[0], m: b[1] });
    } else if (a[1] > b[1]) actions.push({ op: 'put', p: rel, size: a[0], m: a[1] });
    else actions.push({ op: 'get', p: rel, size: b[0], m: b[1] });
  }
  save();
  return { actions, skipped: [] };
}
function filesRoute(req, res, op, u, raw) {
  const peer = q(u, 'peer');
  const known = () => (st.peers[peer] || (st.peers[peer] = { known: {} })).known;
  if (op === '' && req.method === 'GET') return send(res, 200, card());
  if (op === 'lan') return send(res, 200, card());
  if (op === 'ping') return send(res, 200, { ok: true, name: NAME });
  if (op === 'plan') return send(res, 200, plan(peer, json(raw), q(u, 'reset') === '1'));
  if (op === 'get') {
    const f = inside(SHARED, q(u, 'p'));
    if (!fs.existsSync(f)) return fail(res, 404, 'No such file here');
    return send(res, 200, fs.readFileSync(f), { 'Content-Type': 'application/octet-stream' });
  }
  if (op === 'put') {
    if (raw.length > 20971520 && !req.headers['x-pc-auth']) return fail(res, 413, 'Too big for the relay');
    const rel = q(u, 'p');
    writeAtomic(inside(SHARED, rel), raw, q(u, 'm'));
    known()[rel] = [raw.length, Number(q(u, 'm'))];
    save();
    return send(res, 200, { ok: true });
  }
  if (op === 'done') {
    const k = known();
    for (const r of json(raw).results || []) {
      if (!r || !r.ok) continue;
      if (r.op === 'get') { const f = path.join(SHARED, r.p); if (fs.existsSync(f)) { const s = fs.statSync(f); k[r.p] = [s.size, Math.round(s.mtimeMs)]; } }
      else delete k[r.p];
    }
    save();
    return send(res, 200, { ok: true });
  }
  return fail(res, 404, 'Not found');
}

// ---------- project sync ----------

const sha1 = b => crypto.createHash('sha1').update(b).digest('hex');
function project(body, u) {
  const id = (body && body.id) || q(u, 'id');
  const p = st.psync[id];
  if (!p) throw new Bad(400, id ? 'That project is not linked here' : 'Which project? No id came');
  return p;
}
function pcFiles(p) { const out = {}; walk(p.dir, (r, f) => { out[r] = sha1(fs.readFileSync(f)); }); return out; }
function pack(files) {
  const parts = [];
  for (const [rel, bytes] of files) {
    const name = Buffer.from(rel); const h = Buffer.alloc(4); h.writeInt32BE(name.length);
    const n = Buffer.alloc(4); n.writeInt32BE(bytes.length);
    parts.push(h, name, n, bytes);
  }
  return zlib.gzipSync(Buffer.concat(parts));
}
function unpack(raw, each) {
  const b = zlib.gunzipSync(raw);
  for (let i = 0; i < b.length;) {
    const pl = b.readInt32BE(i); const rel = b.slice(i + 4, i + 4 + pl).toString(); i += 4 + pl;
    const n = b.readInt32BE(i); each(rel, b.slice(i + 4, i + 4 + n)); i += 4 + n;
  }
}
async function chatsOf(p) {
  const list = await oc('GET', '/session?directory=' + enc(p.dir)) || [];
  const out = {};
  for (const s of list) if (s.directory === p.dir && !s.parentID) out[s.id] = (s.time && s.time.updated) || 0;
  return out;
}
async function psyncRoute(req, res, op, u, raw) {
  const body = op === 'push' || op === 'importChat' ? {} : json(raw);
  if (op === 'paths') {
    return send(res, 200, { paths: fs.readdirSync(dir('projects'), { withFileTypes: true }).filter(e => e.isDirectory()).map(e => dir('projects', e.name)) });
  }
  if (op === 'link') {
    const d = String(body.dir || '');
    if (!path.isAbsolute(d)) return fail(res, 400, 'A full path is needed');
    if (!fs.existsSync(d) || !fs.statSync(d).isDirectory()) return fail(res, 404, 'No such folder here: ' + d);
    st.psync[body.id] = { dir: d, known: {}, chats: {} };
    save();
    return send(res, 200, { name: path.basename(d), dir: d, git: fs.existsSync(path.join(d, '.git')) });
  }
  if (op === 'unlink') { delete st.psync[body.id]; save(); return send(res, 200, { ok: true }); }
  const p = project(body, u);
  if (op === 'plan') {
    const phone = body.files || {}, pc = pcFiles(p), k = p.known;
    const out = { skipDirs: [], git: fs.existsSync(path.join(p.dir, '.git')), pull: [], push: [], deletePhone: [], conflicts: [] };
    for (const rel of new Set([...Object.keys(phone), ...Object.keys(pc)])) {
      const a = phone[rel], b = pc[rel];
      if (a === b) continue;
      const size = () => fs.statSync(path.join(p.dir, rel)).size;
      if (a === undefined) { if (k[rel] === b) fs.rmSync(path.join(p.dir, rel)); else out.pull.push({ path: rel, size: size() }); }
      else if (b === undefined) { if (k[rel] === a) out.deletePhone.push(rel); else out.push.push(rel); }
      else if (k[rel] === a) out.pull.push({ path: rel, size: size() });
      else if (k[rel] === b) out.push.push(rel);
      else {
        const ext = path.extname(rel);
        out.conflicts.push({ path: rel, to: rel.slice(0, rel.length - ext.length) + ' (phone)' + ext });
        out.pull.push({ path: rel, size: size() });
      }
    }
    return send(res, 200, out);
  }
  if (op === 'pull') {
    const files = (body.paths || []).map(rel => [rel, inside(p.dir, rel)]).filter(([, f]) => fs.existsSync(f));
    return send(res, 200, pack(files.map(([rel, f]) => [rel, fs.readFileSync(f)])), { 'Content-Type': 'application/octet-stream' });
  }
  if (op === 'push') { unpack(raw, (rel, bytes) => writeAtomic(inside(p.dir, rel), bytes)); return send(res, 200, { ok: true }); }
  if (op === 'done') { p.known = pcFiles(p); save(); return send(res, 200, { ok: true }); }
  if (op === 'chats') {
    const phone = body.chats || {}, pc = await chatsOf(p), k = p.chats;
    const pull = Object.keys(pc).filter(id => phone[id] === undefined ? k[id] === undefined : pc[id] > phone[id] && pc[id] !== k[id]);
    const push = Object.keys(phone).filter(id => pc[id] === undefined ? k[id] === undefined : phone[id] > pc[id]);
    return send(res, 200, { pull, push });
  }
  if (op === 'exportChat') {
    const id = enc(body.chat), d = '?directory=' + enc(p.dir);
    return send(res, 200, { info: await oc('GET', '/session/' + id + d), messages: await oc('GET', '/session/' + id + '/message' + d) });
  }
  if (op === 'importChat') {
    // The chats the phone sends are kept beside the project, as the opencode host has no import route.
    const chat = String(q(u, 'chat') || '').replace(/[^A-Za-z0-9_]/g, '');
    if (!chat) return fail(res, 400, 'Which chat?');
    writeAtomic(path.join(p.dir, '.pocketcrew', 'chats', chat + '.json'), raw);
    return send(res, 200, { ok: true });
  }
  if (op === 'chatsDone') { p.chats = Object.assign(await chatsOf(p), body.chats || {}); save(); return send(res, 200, { ok: true }); }
  return fail(res, 404, 'Not found');
}

// ---------- Claude conversations ----------

function conversations() {
  const out = [];
  for (const proj of fs.readdirSync(dir('claude'))) {
    for (const f of fs.readdirSync(dir('claude', proj)).filter(n => n.endsWith('.json'))) {
      const c = JSON.parse(fs.readFileSync(dir('claude', proj, f), 'utf8'));
      out.push(Object.assign({ project: proj, id: f.slice(0, -5) }, c));
    }
  }
  return out.sort((a, b) => b.updated - a.updated);
}
function conversation(project, id) {
  const c = conversations().find(x => x.project === project && x.id === id);
  if (!c) throw new Bad(404, id ? 'No such conversation here' : 'Which conversation? No id came');
  return c;
}
async function claudeRoute(req, res, op, u, raw) {
  if (op === 'list') {
    return send(res, 200, { sessions: conversations().map(c => ({ project: c.project, id: c.id, title: c.title, dir: c.dir, folder: path.basename(c.dir), branch: c.branch, updated: c.updated })) });
  }
  if (op === 'read') {
    const c = conversation(q(u, 'project'), q(u, 'id'));
    const informed = st.links.some(l => l.project === c.project && l.id === c.id && l.inform);
    return send(res, 200, { dir: c.dir, updated: c.updated, turns: c.messages.length, files: c.files || 0, informed, messages: c.messages.slice(-8) });
  }
  if (op === 'link' && req.method === 'POST') {
    const b = json(raw);
    const c = conversation(b.project, b.id);
    if (!b.chatId) return fail(res, 400, 'Which chat?');
    st.links.push({ chatId: b.chatId, project: c.project, id: c.id, inform: !!b.inform });
    save();
    if (b.inform) {
      // The chat on the computer is told what the conversation said so far.
      const text = 'This chat carries on an earlier conversation, "' + c.title + '":\n' + c.messages.map(m => m.role + ': ' + m.text).join('\n');
      await oc('POST', '/session/' + enc(b.chatId) + '/message?directory=' + enc(c.dir), { noReply: true, parts: [{ type: 'text', text }] });
    }
    return send(res, 200, { ok: true });
  }
  return fail(res, 404, 'Not found');
}

// ---------- designs ----------

function designRoute(req, res, op, u, raw) {
  if (op === 'list') {
    return send(res, 200, fs.readdirSync(dir('designs')).filter(n => n.endsWith('.json')).map(n => {
      const d = JSON.parse(fs.readFileSync(dir('designs', n), 'utf8'));
      // the id under the key the app reads it by (the phone's own list writes it so too)
      return { '': n.slice(0, -5), name: d.name || n.slice(0, -5), updated: d.updated || 0, rev: d.rev || 0 };
    }));
  }
  const id = String(q(u, 'id') || '');
  if (!/^[A-Za-z0-9_-]+$/.test(id)) return fail(res, 400, 'Which design?');
  const f = dir('designs', id + '.json');
  const cur = fs.existsSync(f) ? JSON.parse(fs.readFileSync(f, 'utf8')) : null;
  // A design's images lie beside it (designs/ID.assets/NAME), handed to the editor as data URLs.
  const assets = dir('designs', id + '.assets');
  if (op === 'get') return cur ? send(res, 200, { doc: cur, assets: Object.fromEntries((fs.existsSync(assets) ? fs.readdirSync(assets) : [])
    .map(n => [n, 'data:image/' + path.extname(n).slice(1) + ';base64,' + fs.readFileSync(path.join(assets, n)).toString('base64')])) }) : fail(res, 404, 'No such design');
  if (op === 'peek') return send(res, 200, { rev: cur ? cur.rev || 0 : null });
  if (op === 'save') {
    const base = q(u, 'base');
    if (cur && base != null && Number(base) !== (cur.rev || 0)) return fail(res, 409, 'The design changed meanwhile; reload it.');
    const doc = Object.assign(json(raw), { rev: (cur ? cur.rev || 0 : 0) + 1, updated: new Date().toISOString() });
    fs.writeFileSync(f, JSON.stringify(doc));
    return send(res, 200, doc);
  }
  if (!cur) return fail(res, 404, 'No such design');
  if (op === 'export') {
    const out = path.join(SHARED, 'Designs', id + '.json');
    writeAtomic(out, JSON.stringify(cur));
    return send(res, 200, { path: out });
  }
  if (op === 'asset') {
    // An image the editor adds (a data URL), kept by its SHA-256; the doc names it asset:NAME.
    const m = /^data:image\/(png|jpeg|gif|webp);base64,(.*)$/.exec(String(json(raw).src || ''));
    if (!m) return fail(res, 400, 'Not an image');
    const bytes = Buffer.from(m[2], 'base64'), name = crypto.createHash('sha256').update(bytes).digest('hex') + '.' + m[1];
    fs.mkdirSync(assets, { recursive: true });
    fs.writeFileSync(path.join(assets, name), bytes);
    return send(res, 200, { src: 'asset:' + name });
  }
  return fail(res, 404, 'Not found');
}

// ---------- connectors ----------

async function connectorsRoute(req, res, raw) {
  if (req.method === 'GET') return send(res, 200, { saved: st.connectors, signing: {} });
  const b = json(raw);
  if (b.op === 'save') {
    st.connectors[b.name] = b.entry; save();
    await oc('POST', '/mcp', { name: b.name, config: b.entry }).catch(() => null);
    return send(res, 200, { ok: true });
  }
  if (b.op === 'remove') { delete st.connectors[b.name]; save(); return send(res, 200, { ok: true }); }
  if (b.op === 'sync') {
    // Hands each saved connector that the agents here lack on to them; answers how many were.
    const have = (await oc('GET', '/mcp').catch(() => null)) || {};
    let applied = 0;
    for (const [name, config] of Object.entries(st.connectors)) {
      if (!have[name] && await oc('POST', '/mcp', { name, config }).then(() => true, () => false)) applied++;
    }
    return send(res, 200, { applied });
  }
  if (b.op === 'open') { st.opened.push(String(b.url)); save(); return send(res, 200, { ok: true }); }
  if (b.op === 'diagnose') return send(res, 200, { text: await diagnose(st.connectors[b.name], b.name) });
  if (b.op === 'signin') return fail(res, 400, 'This computer cannot open a sign-in page');
  return fail(res, 400, 'Unknown op');
}

// Tries a saved connector's address as an MCP client's first request would, and says what came back.
function diagnose(entry, name) {
  if (!entry) return Promise.resolve('MCP server ' + name + ' not found');
  if (!/^https?:/.test(entry.url || '')) return Promise.resolve('Error: ' + name + ' has no address to try from here');
  return new Promise(done => {
    const r = (entry.url.startsWith('https:') ? https : http).request(entry.url, { method: 'POST', timeout: 10000,
      headers: Object.assign({ 'content-type': 'application/json', accept: 'application/json, text/event-stream' }, entry.headers || {}) }, res => {
      res.resume();
      const auth = res.headers['www-authenticate'];
      done(res.statusCode < 300 ? 'Connection successful' : 'HTTP response: ' + res.statusCode + (auth ? '\nWWW-Authenticate: ' + auth : ''));
    });
    r.on('timeout', () => r.destroy(new Error('no answer in 10 s')));
    r.on('error', e => done('Connection error: ' + e.message));
    r.end(JSON.stringify({ jsonrpc: '2.0', id: 1, method: 'initialize', params: { protocolVersion: '2025-03-26', capabilities: {}, clientInfo: { name: NAME, version: '1' } } }));
  });
}

// ---------- MCP ----------

const TOOLS = [
  { name: 'pc_info', description: 'What this computer is: name, system, home folder, shared folder.', inputSchema: { type: 'object', properties: {} } },
  { name: 'pc_read_file', description: 'Read a text file in the shared folder.', inputSchema: { type: 'object', properties: { path: { type: 'string' } }, required: ['path'] } },
  { name: 'pc_write_file', description: 'Write a text file in the shared folder.', inputSchema: { type: 'object', properties: { path: { type: 'string' }, content: { type: 'string' } }, required: ['path', 'content'] } },
  { name: 'pc_open', description: 'Open a link or file on the computer.', inputSchema: { type: 'object', properties: { target: { type: 'string' } }, required: ['target'] } },
];
function mcpRoute(req, res, raw) {
  if (req.method !== 'POST') return fail(res, 405, 'POST JSON-RPC here');
  const m = json(raw);
  if (m.id === undefined) { res.writeHead(202); return res.end(); }
  const ok = result => send(res, 200, { jsonrpc: '2.0', id: m.id, result });
  const text = t => ok({ content: [{ type: 'text', text: t }] });
  if (m.method === 'initialize') return ok({ protocolVersion: (m.params && m.params.protocolVersion) || '2025-03-26', capabilities: { tools: {} }, serverInfo: { name: 'pc', version: '0.4.21' } });
  if (m.method === 'tools/list') return ok({ tools: TOOLS });
  if (m.method === 'tools/call') {
    const a = m.params.arguments || {};
    try {
      switch (m.params.name) {
        case 'pc_info': return text(JSON.stringify({ name: NAME, system: process.platform, home: root, shared: SHARED }));
        case 'pc_read_file': return text(fs.readFileSync(inside(SHARED, a.path), 'utf8'));
        case 'pc_write_file': writeAtomic(inside(SHARED, a.path), String(a.content)); return text('Written: ' + a.path);
        case 'pc_open': st.opened.push(String(a.target)); save(); return text('Opened ' + a.target);
      }
    } catch (e) { return ok({ isError: true, content: [{ type: 'text', text: e.message }] }); }
  }
  send(res, 200, { jsonrpc: '2.0', id: m.id, error: { code: -32601, message: 'No such method: ' + m.method } });
}

// ---------- remote screen ----------

// A 3x5 font, one row a digit (bits left to right), for the screen's lines.
const FONT = {};
'A:25755 B:67576 C:34443 D:65556 E:74647 F:74644 G:34553 H:55755 I:72227 J:11153 K:55655 L:44447 M:57755 N:65555 O:25552 P:65644 Q:25573 R:65655 S:34216 T:72222 U:55557 V:55552 W:55775 X:55255 Y:55222 Z:71247 0:75557 1:26227 2:61247 3:61216 4:55711 5:74616 6:34757 7:71122 8:75757 9:75711 .:00002 ,:00024 -:00700 ::02020 /:11244 =:07070 +:02720 _:00007 (:12221 ):42224'
  .split(' ').forEach(e => { FONT[e[0]] = e.slice(2).split('').map(Number); });
function png(w, h, px) {
  const crcT = Array.from({ length: 256 }, (_, n) => { let c = n; for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1; return c >>> 0; });
  const crc = b => { let c = 0xffffffff; for (const x of b) c = crcT[(c ^ x) & 255] ^ (c >>> 8); return (c ^ 0xffffffff) >>> 0; };
  const chunk = (t, d) => { const l = Buffer.alloc(4); l.writeUInt32BE(d.length); const td = Buffer.concat([Buffer.from(t), d]); const c = Buffer.alloc(4); c.writeUInt32BE(crc(td)); return Buffer.concat([l, td, c]); };
  const ihdr = Buffer.alloc(13); ihdr.writeUInt32BE(w, 0); ihdr.writeUInt32BE(h, 4); ihdr[8] = 8; ihdr[9] = 2;
  const rows = Buffer.alloc((w * 3 + 1) * h);
  for (let y = 0; y < h; y++) px.copy(rows, y * (w * 3 + 1) + 1, y * w * 3, (y + 1) * w * 3);
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(rows)), chunk('IEND', Buffer.alloc(0))]);
}
// The screen: the last inputs as lines of text, a cross at the last point and a line for a drag.
function drawScreen() {
  const px = Buffer.alloc(W * H * 3, 0x30);
  const dot = (x, y, c) => { if (x >= 0 && y >= 0 && x < W && y < H) px.set(c, (y * W + x) * 3); };
  const text = (s, x0, y0, c) => [...s.toUpperCase()].forEach((ch, i) => (FONT[ch] || []).forEach((row, y) =>
    [4, 2, 1].forEach((bit, x) => { if (row & bit) for (let a = 0; a < 2; a++) for (let b = 0; b < 2; b++) dot(x0 + i * 8 + x * 2 + a, y0 + y * 2 + b, c); })));
  text(NAME + ' - remote screen stand-in', 8, 8, [255, 255, 255]);
  st.inputs.slice(-12).forEach((e, i) => text(describe(e), 8, 32 + i * 14, [200, 230, 200]));
  const last = st.inputs.filter(e => typeof e.x === 'number').pop();
  if (last && typeof last.x === 'number') {
    const X = Math.round(last.x * W), Y = Math.round(last.y * H);
    for (let d = -8; d <= 8; d++) { dot(X + d, Y, [255, 80, 80]); dot(X, Y + d, [255, 80, 80]); }
    if (typeof last.x2 === 'number') for (let t = 0; t <= 1; t += 0.002) dot(Math.round((last.x + (last.x2 - last.x) * t) * W), Math.round((last.y + (last.y2 - last.y) * t) * H), [80, 160, 255]);
  }
  return png(W, H, px);
}
function describe(e) {
  const n = v => typeof v === 'number' ? v.toFixed(2) : '?';
  switch (e.op) {
    case 'click': return `click ${e.button || 'left'} x${e.count || 1} ${n(e.x)},${n(e.y)}`;
    case 'drag': return `drag ${n(e.x)},${n(e.y)} - ${n(e.x2)},${n(e.y2)}`;
    case 'scroll': return `scroll ${e.notches} at ${n(e.x)},${n(e.y)}`;
    case 'type': return `type ${e.paste ? '(paste) ' : ''}${e.text}`;
    case 'key': return `key ${e.keys}`;
    case 'quick': return `quick ${e.action}`;
    default: return 'input ' + JSON.stringify(e.raw).replace(/"/g, '');
  }
}
const tag = () => crypto.createHash('sha1').update(JSON.stringify([st.inputs.slice(-12), NAME])).digest('hex').slice(0, 12);
function record(e) { st.inputs.push(e); st.inputs = st.inputs.slice(-50); save(); }
async function remoteRoute(req, res, op, u, raw) {
  if (op === 'info') return send(res, 200, { name: NAME, enabled: true, screen: true, width: W, height: H, quick: QUICK, blocked: 0 });
  if (op === 'screen') {
    const t = tag(), last = st.inputs.filter(e => typeof e.x === 'number').pop();
    const heads = { 'x-screen': `${W},${H}`, 'x-cursor': last ? `${Math.round(last.x * W)},${Math.round(last.y * H)}` : '0,0', 'x-tag': t };
    if (q(u, 'have') === t) { res.writeHead(204, heads); return res.end(); }
    return send(res, 200, drawScreen(), Object.assign({ 'Content-Type': 'image/png' }, heads));
  }
  if (op === 'clipboard' && req.method === 'GET') return send(res, 200, { text: st.clipboard });
  if (req.method !== 'POST') return fail(res, 405, 'Use POST');
  const b = json(raw);
  if (op === 'input') {
    const known = ['click', 'drag', 'scroll', 'type', 'key'].includes(b.op);
    record(known ? b : { op: '?', raw: b });
    return send(res, 200, {});
  }
  if (op === 'quick') {
    if (!QUICK.includes(b.action)) return fail(res, 400, 'No such quick action: ' + b.action);
    record({ op: 'quick', action: b.action });
    return send(res, 200, {});
  }
  if (op === 'stop') {
    // Stops every chat running on the computer.
    const status = await oc('GET', '/session/status') || {};
    const busy = Object.keys(status).filter(id => status[id] && status[id].type !== 'idle');
    for (const id of busy) await oc('POST', '/session/' + enc(id) + '/abort').catch(() => null);
    return send(res, 200, { stopped: busy.length });
  }
  if (op === 'clipboard') { st.clipboard = String(b.text || ''); save(); return send(res, 200, {}); }
  if (op === 'open') { st.opened.push(String(b.url)); save(); return send(res, 200, {}); }
  return fail(res, 404, 'Not found');
}

// ---------- routing ----------

function json(raw) {
  if (!raw.length) return {};
  try { return JSON.parse(raw.toString('utf8')); } catch { throw new Bad(400, 'Bad JSON'); }
}
async function route(req, res, raw) {
  const u = new URL(req.url, 'http://x');
  const direct = u.pathname.match(/^\/(files|remote)(?:\/([^/]*))?$/);
  if (direct) {
    if (!signedOk(req)) return fail(res, 401, 'Not signed');
    return direct[1] === 'files' ? filesRoute(req, res, direct[2] || '', u, raw) : remoteRoute(req, res, direct[2] || '', u, raw);
  }
  const m = u.pathname.match(/^\/__link\/([a-z]+)(?:\/(.*))?$/);
  if (!m) return fail(res, 404, 'Not found');
  const [, area, op = ''] = m;
  switch (area) {
    case 'files': return filesRoute(req, res, op, u, raw);
    case 'psync': return psyncRoute(req, res, op, u, raw);
    case 'claude': return claudeRoute(req, res, op, u, raw);
    case 'design': return designRoute(req, res, op, u, raw);
    case 'connectors': return connectorsRoute(req, res, raw);
    case 'mcp': return mcpRoute(req, res, raw);
    case 'remote': return remoteRoute(req, res, op, u, raw);
  }
  return fail(res, 404, 'Not found');
}

http.createServer((req, res) => {
  const isDirect = /^\/(files|remote)(\/|$|\?)/.test(req.url);
  if (!isDirect && !basicOk(req)) return fail(res, 401, 'Wrong key for ' + NAME);
  // The OpenCode API streams (events) both ways, so it is handed on unbuffered.
  if (!isDirect && !req.url.startsWith('/__link/')) return proxy(req, res);
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => {
    route(req, res, Buffer.concat(chunks)).catch(e => fail(res, e.status || 500, String(e.message || e)));
  });
}).listen(port, '127.0.0.1', () => console.log('computer stand-in on http://127.0.0.1:' + port + ', folder ' + root));
