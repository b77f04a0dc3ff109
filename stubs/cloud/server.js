// Stand-in for the app's own cloud (CloudConfig.BASE_URL): the routes CloudAccount calls, with
// plain email + password accounts, Bearer tokens and per-account storage that keeps and returns
// what the phone syncs (chat backup, key ring, vault, connectors, memory, diagnostics, devices,
// push token). The trial/subscription answer is computed per account: no paid plan, a trial of
// TRIAL_DAYS (default 14) from the account's creation, enforced; past it the account is locked.
// There is no push (config answers null). Speech to text (/api/stt, a WAV file) does no speech
// recognition: it reads the toy tone code of stubs/speech/tones.js (how the tests speak). A release
// to offer is given to it by
// PUT /api/app/release {versionCode, versionName, notes?, mandatory?, file: "/path/app.apk"}
// (curl or a test; without a file it offers none again); the update answer then carries the
// file's size and SHA-256 and a link to /api/app/file, which serves that file. Until then the
// update answer is null.
// A test account is made at start: CLOUD_USER / CLOUD_PASSWORD (default test@example.com /
// test1234); more can register. Linked computers are listed from the account's "devices" in the
// data file, e.g. {"id":"pc1","name":"Desk","platform":"windows","online":true,
// "url":"http://127.0.0.1:4300","username":"pocketcrew","key":"k"}; connectors from its
// "connectors" ({name:{url,...}}).
// Usage: node stubs/cloud/server.js PORT [DATA.json]   (with a data file, state is kept there)
const http = require('http');
const fs = require('fs');
const crypto = require('crypto');
const { wavText } = require('../speech/tones.js');

const port = Number(process.argv[2] || 4020);
const dataFile = process.argv[3];
const TRIAL_DAYS = Number(process.env.TRIAL_DAYS || 14);
const DAY = 86400000;

let db = { accounts: {}, tokens: {} };
if (dataFile && fs.existsSync(dataFile)) db = JSON.parse(fs.readFileSync(dataFile, 'utf8'));
function save() { if (dataFile) fs.writeFileSync(dataFile, JSON.stringify(db, null, 1)); }

function hash(password, salt) { return crypto.scryptSync(password, salt, 32).toString('hex'); }
function rid(n) { return crypto.randomBytes(n).toString('hex'); }

function makeAccount(email, password) {
  const salt = rid(8);
  db.accounts[email] = {
    email, salt, hash: hash(password, salt), created: Date.now(),
    sessions: {}, devices: [], keyring: {}, vault: {}, connectors: {},
    memory: { items: [], off: [], enabled: true }, diag: [], push: [],
  };
  save();
  return db.accounts[email];
}

const seedUser = (process.env.CLOUD_USER || 'test@example.com').toLowerCase();
if (!db.accounts[seedUser]) makeAccount(seedUser, process.env.CLOUD_PASSWORD || 'test1234');

function entitlement(acc) {
  const ends = acc.created + TRIAL_DAYS * DAY;
  const left = Math.max(0, Math.ceil((ends - Date.now()) / DAY));
  return {
    plan: null, planEndsAt: null, trialEndsAt: new Date(ends).toISOString(),
    trialDaysLeft: left, active: Date.now() < ends, enforce: true,
  };
}

function user(acc) { return { email: acc.email, name: acc.name || null, avatarUrl: null }; }

function signedIn(acc) {
  const token = rid(24);
  db.tokens[token] = acc.email;
  save();
  return { token, user: user(acc), entitlement: entitlement(acc) };
}

// Newer "at" wins, entry by entry; answers the whole merged slot.
function merge(slot, incoming) {
  for (const [k, v] of Object.entries(incoming || {})) {
    if (!v || typeof v !== 'object') continue;
    if (!slot[k] || (Number(v.at) || 0) >= (Number(slot[k].at) || 0)) slot[k] = v;
  }
  return slot;
}

function memoryDoc(acc, notes) {
  const m = acc.memory;
  return { items: m.items, off: m.off, enabled: m.enabled, notes: notes || [] };
}

function applyMemory(acc, ops) {
  const m = acc.memory;
  const notes = [];
  for (const text of ops.add || []) {
    const t = String(text).trim();
    if (!t) continue;
    if (m.items.some(i => i.text === t)) { notes.push('Already remembered: ' + t); continue; }
    m.items.push({ id: 'm_' + rid(5), text: t, at: Date.now(), by: 'you' });
  }
  if (ops.remove) m.items = m.items.filter(i => !ops.remove.includes(i.id));
  if (typeof ops.enabled === 'boolean') m.enabled = ops.enabled;
  if (ops.clear === true) m.items = [];
  for (const [chat, off] of Object.entries(ops.off || {})) {
    m.off = m.off.filter(c => c !== chat);
    if (off) m.off.push(chat);
  }
  return notes;
}

function send(res, status, body) {
  const text = body === undefined ? '' : JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(text);
}

function route(req, res, raw) {
  const url = new URL(req.url, 'http://x');
  const path = url.pathname;
  const m = req.method;
  let body = {};
  const isJson = (req.headers['content-type'] || '').includes('json');
  if (isJson && raw.length) {
    try { body = JSON.parse(raw.toString('utf8')); } catch { return send(res, 400, { message: 'Bad JSON' }); }
  }

  if (m === 'POST' && (path === '/api/auth/register' || path === '/api/auth/login')) {
    const email = String(body.email || '').trim().toLowerCase();
    const password = String(body.password || '');
    if (!email.includes('@') || password.length < 4) return send(res, 400, { message: 'Enter an email and a password of 4 characters or more' });
    let acc = db.accounts[email];
    if (path === '/api/auth/register') {
      if (acc) return send(res, 409, { message: 'That email already has an account' });
      acc = makeAccount(email, password);
    } else if (!acc || hash(password, acc.salt) !== acc.hash) {
      return send(res, 401, { message: 'Wrong email or password' });
    }
    return send(res, 200, signedIn(acc));
  }

  // The release offered to every phone, signed in or not.
  if (m === 'PUT' && path === '/api/app/release') {
    if (!body.file) { db.release = null; save(); return send(res, 200, null); }
    const bytes = fs.readFileSync(String(body.file));
    db.release = { ...body, size: bytes.length, sha256: crypto.createHash('sha256').update(bytes).digest('hex') };
    save();
    return send(res, 200, db.release);
  }
  if (m === 'GET' && path === '/api/app/update') {
    if (!db.release) return send(res, 200, null);
    const { file, ...r } = db.release;
    return send(res, 200, { ...r, url: 'http://' + req.headers.host + '/api/app/file' });
  }
  if (m === 'GET' && path === '/api/app/file' && db.release) {
    res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive' });
    return res.end(fs.readFileSync(db.release.file));
  }

  const auth = req.headers.authorization || '';
  const acc = db.accounts[db.tokens[auth.replace(/^Bearer /, '')]];
  if (!acc) return send(res, 401, { message: 'Sign in again' });
  const done = (status, out) => { save(); send(res, status, out); };

  if (m === 'GET' && path === '/api/me') return send(res, 200, { user: user(acc), entitlement: entitlement(acc) });

  if (m === 'GET' && path === '/api/sessions') {
    const sessions = Object.values(acc.sessions).map(s => ({
      info: s.info, updatedAt: s.updatedAt, deleted: !!s.deleted, messageCount: (s.messages || []).length,
    }));
    return send(res, 200, { sessions });
  }
  const sm = path.match(/^\/api\/sessions\/([^/]+)$/);
  if (sm) {
    const id = decodeURIComponent(sm[1]);
    const s = acc.sessions[id];
    if (m === 'GET') return s && !s.deleted ? send(res, 200, { info: s.info, messages: s.messages || [] }) : send(res, 404, { message: 'Not in the backup' });
    if (m === 'PUT') {
      if (!body.info || body.info.id !== id) return send(res, 400, { message: 'The chat and its id differ' });
      acc.sessions[id] = { info: body.info, messages: body.messages || [], updatedAt: Number(body.updatedAt) || Date.now() };
      return done(200, { ok: true });
    }
    if (m === 'DELETE') {
      if (!s || s.deleted) return send(res, 404, { message: 'Not in the backup' });
      acc.sessions[id] = { info: s.info, messages: [], updatedAt: s.updatedAt, deleted: true };
      return done(200, { ok: true });
    }
  }

  if (m === 'GET' && path === '/api/devices') return send(res, 200, { devices: acc.devices.map(({ token, sharing, ...d }) => d) });
  if (m === 'POST' && path === '/api/devices/self') {
    let d = acc.devices.find(x => x.id === body.id && x.platform === (body.platform || 'android'));
    if (!d) { d = { id: 'ph_' + rid(6), token: rid(24), url: '', username: '', key: '' }; acc.devices.push(d); }
    Object.assign(d, {
      name: String(body.name || 'Phone'), platform: String(body.platform || 'android'),
      online: !!body.sharing, sharing: !!body.sharing, lastSeenAt: new Date().toISOString(),
    });
    return done(200, { id: d.id, token: d.token });
  }

  if (m === 'POST' && path === '/api/keyring') return done(200, merge(acc.keyring, body));
  if (m === 'POST' && path === '/api/vault') return done(200, merge(acc.vault, body));
  if (m === 'GET' && path === '/api/connectors') return send(res, 200, acc.connectors || {});

  if (path === '/api/memory') {
    if (m === 'GET') return send(res, 200, memoryDoc(acc));
    if (m === 'POST') return done(200, memoryDoc(acc, applyMemory(acc, body)));
  }

  if (m === 'POST' && path === '/api/diag') {
    acc.diag.push({ at: Date.now(), kind: body.kind, message: body.message, detail: body.detail, version: body.version, device: body.device });
    acc.diag = acc.diag.slice(-200);
    return done(200, { ok: true });
  }

  if (m === 'GET' && path === '/api/push/config') return send(res, 200, null);
  if (m === 'POST' && path === '/api/push/register') {
    acc.push = acc.push.filter(p => p.token !== body.prev && p.token !== body.token);
    acc.push.push({ token: body.token, version: body.version, device: body.device || null, at: Date.now() });
    return done(200, { ok: true });
  }

  if (m === 'POST' && path === '/api/stt') {
    try { return send(res, 200, { text: wavText(raw), engine: 'tones' }); } catch (e) { return send(res, 400, { message: e.message }); }
  }

  send(res, 404, { message: 'Not found' });
}

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => {
    try { route(req, res, Buffer.concat(chunks)); } catch (e) { send(res, 500, { message: String(e.message || e) }); }
  });
}).listen(port, '127.0.0.1', () => console.log('cloud stand-in on http://127.0.0.1:' + port));
