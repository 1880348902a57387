// Stand-in for the library's cloud REST backend and realtime Firebase database, written for local
// runs and tests. One Node process, both servers on 127.0.0.1, everything kept in memory.
//
// Environment:
//   REST_PORT      REST port (default 3100, 0 picks a free one). Base URLs: http://localhost:PORT/core/
//                  and http://localhost:PORT/core_auth/; floor-plan images: http://localhost:PORT/images/<name>
//                  (files in ./images).
//   FIREBASE_PORT  firebase-server port (default 3200, 0 picks a free one). Base URL: http://localhost:PORT/
//   SEED_FILE      optional JSON file loaded at start.
// Prints "stand-in ready rest=<port> firebase=<port>" once both listen.
//
// Seed file format (every key optional; an object without "id" gets one):
//   { "organizations": [ { "id": "org1", "name": "Demo",
//         "applications": [ {"name": "App", "type": "mobile", "settings": {...}} ],
//         "places": [...], "floors": [...], "departments": [...], "inputs": [...], "geofences": [...] } ],
//     "accounts": [ { "email": "a@b.c", "password": "pw", "organization": "org1", "token": "fixed-token" } ] }
//   Objects are stored as given, in the JSON shapes the library sends and parses; "${REST_PORT}" in the
//   file becomes the REST port (for floorplan_image_url). A floor with
//   "anchors" ([{"lat":..,"lng":..}, ...]) must have exactly four.
//
// Debug endpoints (no token):
//   GET    /debug/store                  positions, events, telemetries, visitors, positionDeletes received
//   DELETE /debug/store                  empties those lists
//   POST   /debug/output/<org>/<visitor> JSON body (a map of strings) pushed as a new child of
//                                        organizations/<org>/output/<visitor>; answers {key}
//   GET|PUT|DELETE /debug/firebase/<path>  read, set (JSON body) or remove any Firebase path
//   PUT    /debug/fail/<status>/<path>  the next request to /core/<path> (query aside) answers <status>,
//                                        as a backend error would
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const FirebaseServer = require('firebase-server');

const TYPES = { applications: 'application', places: 'place', floors: 'floor', departments: 'department', inputs: 'input', geofences: 'geofence' };
const IMAGES = path.join(__dirname, 'images');
const SECRET = crypto.randomBytes(32).toString('hex');
const UNAUTHORIZED_DATA = 403; // what ProximiioNetwork treats as "unauthorized" on data requests

const accounts = new Map(); // email -> {id, email, password, token, organization, ...}
const tokens = new Map(); // token -> account
const organizations = new Map(); // id -> {id, name, applications: Map, places: Map, ...}
const store = { positions: [], events: [], telemetries: [], visitors: [], positionDeletes: [] };
const failures = new Map(); // core path -> status of its next answer (/debug/fail)
let fb; // firebase-server instance

const newId = () => crypto.randomUUID();
const b64url = (s) => Buffer.from(s).toString('base64').replace(/=+$/, '').replace(/\+/g, '-').replace(/\//g, '_');

// Firebase custom token as firebase-server checks it with setAuthSecret: HS256, {v, iat, exp, d}.
function busToken(account) {
  const now = Math.floor(Date.now() / 1000);
  const body = b64url(JSON.stringify({ alg: 'HS256', typ: 'JWT' })) + '.' +
    b64url(JSON.stringify({ v: 0, iat: now, exp: now + 24 * 3600, d: { uid: account.id, organization: account.organization } }));
  return body + '.' + b64url(crypto.createHmac('sha256', SECRET).update(body).digest());
}

function addOrganization(o) {
  const org = { id: o.id || newId(), name: o.name || 'Organization' };
  for (const kind of Object.keys(TYPES)) {
    org[kind] = new Map();
    for (const item of o[kind] || []) {
      if (kind === 'floors' && item.anchors && item.anchors.length !== 4) throw new Error('floor ' + item.name + ' needs exactly four anchors');
      const obj = Object.assign({}, item, { id: item.id || newId(), organization_id: org.id });
      obj.createdAt = obj.updatedAt = obj.createdAt || new Date().toISOString();
      org[kind].set(obj.id, obj);
    }
  }
  organizations.set(org.id, org);
  return org;
}

function addAccount(a) {
  const account = Object.assign({}, a, { id: a.id || newId(), token: a.token || crypto.randomBytes(24).toString('hex') });
  if (!organizations.has(account.organization)) throw new Error('unknown organization ' + account.organization);
  accounts.set(account.email, account);
  tokens.set(account.token, account);
  return account;
}

function organizationJSON(account) {
  const org = organizations.get(account.organization);
  return { id: org.id, name: org.name, proximiioBusToken: busToken(account) };
}

function userJSON(account) {
  const { password, token, organization, ...user } = account;
  return user;
}

// Firebase writes in the same process (not awaited: the internal app stays offline).
const ref = (p) => fb.app.database().ref(p);

function locationOf(kind, obj) {
  const loc = kind === 'places' ? obj.location : kind === 'inputs' ? (obj.data || {}).marker : kind === 'geofences' ? obj.area : null;
  return loc && typeof loc.lat === 'number' && typeof loc.lng === 'number' ? { lat: loc.lat, lng: loc.lng } : null;
}

function configChange(org, operation, kind, obj) {
  const event = ref('organizations/' + org.id + '/global').push();
  const data = { operation, type: TYPES[kind], target: obj.id };
  const location = locationOf(kind, obj);
  if (location) data.location = location;
  event.set({ event: 'config-change', id: event.key, createdAt: new Date().toISOString(), data });
}

function distance(lat1, lon1, lat2, lon2) {
  const r = Math.PI / 180, a = Math.sin((lat2 - lat1) * r / 2) ** 2 +
    Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin((lon2 - lon1) * r / 2) ** 2;
  return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
}

function geoSearch(org, q, limit) {
  const lat = Number(q.get('search_latitude')), lon = Number(q.get('search_longitude')), radius = Number(q.get('search_radius'));
  const near = (kind) => [...org[kind].values()].filter((o) => {
    const l = locationOf(kind, o);
    return l && distance(lat, lon, l.lat, l.lng) <= radius;
  }).slice(0, limit);
  const places = near('places');
  const floors = [...org.floors.values()].filter((f) => places.some((p) => p.id === f.place_id)).slice(0, limit);
  const departments = [...org.departments.values()].filter((d) => floors.some((f) => f.id === d.floor_id)).slice(0, limit);
  return { places, floors, departments, inputs: near('inputs'), geofences: near('geofences') };
}

// The newest position of each visitor goes to organizations/<org>/positions/<visitor> as the
// proximity feature reads it.
function publishPositions(org, positions) {
  const newest = {};
  for (const p of positions) {
    const t = typeof p.createdAt === 'number' ? p.createdAt : Date.now();
    if (p.visitor_id && p.location && (!newest[p.visitor_id] || newest[p.visitor_id].timestamp <= t))
      newest[p.visitor_id] = { l: [p.location.lat, p.location.lng], timestamp: t };
  }
  for (const id of Object.keys(newest)) ref('organizations/' + org.id + '/positions/' + id).set(newest[id]);
}

function send(res, status, body, type) {
  res.writeHead(status, { 'Content-Type': type || 'application/json; charset=utf-8' });
  res.end(type ? body : JSON.stringify(body));
}

function register(form, res) {
  const email = (form.get('email') || '').trim();
  if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(email)) return send(res, 400, { code: 1011, message: 'Invalid e-mail address' });
  if (accounts.has(email)) return send(res, 409, { code: 1012, message: 'E-mail already registered' });
  const field = (k) => (form.get(k) === 'null' ? null : form.get(k));
  // A new organization gets one mobile application, so a first login can activate it.
  const org = addOrganization({ name: field('company') || email, applications: [{ name: 'Default', type: 'mobile',
    settings: { gpsgeofences: true, nativeAccuracy: 3, eddystone: false, ibeacons: false, indooratlas: false,
      indooratlasapikey: null, indooratlasapikeysecret: null, bleTrilateration: true, remoteMode: false,
      isNetworkInterval: false, networkInterval: 900000, geofencePositioning: false, nativeActivation: 60000 } }] });
  for (const application of org.applications.values()) configChange(org, 'create', 'applications', application);
  const account = addAccount({ email, password: form.get('password') || '', organization: org.id, first_name: field('first_name'),
    last_name: field('last_name'), company: field('company'), country: field('country'), background: field('background') });
  send(res, 201, Object.assign(userJSON(account), { organization: { id: org.id, name: org.name } }));
}

function objects(org, kind, rest, method, body, q, res) {
  const items = org[kind];
  const id = rest[0];
  if (method === 'GET' && !id) return send(res, 200, [...items.values()].slice(0, Number(q.get('limit')) || undefined));
  if (method === 'POST' && !id) {
    if (!body || typeof body !== 'object' || Array.isArray(body)) return send(res, 400, { error: 'JSON object expected' });
    const now = new Date().toISOString();
    const obj = Object.assign({}, body, { id: newId(), organization_id: org.id, createdAt: now, updatedAt: now });
    items.set(obj.id, obj);
    configChange(org, 'create', kind, obj);
    return send(res, 201, obj);
  }
  const obj = id && rest.length === 1 && items.get(id);
  if (!obj) return send(res, 404, { error: 'Not found' });
  if (method === 'GET') return send(res, 200, obj);
  if (method === 'PUT') {
    if (!body || typeof body !== 'object' || Array.isArray(body)) return send(res, 400, { error: 'JSON object expected' });
    Object.assign(obj, body, { id, organization_id: org.id, createdAt: obj.createdAt, updatedAt: new Date().toISOString() });
    configChange(org, 'update', kind, obj);
    return send(res, 200, obj);
  }
  if (method === 'DELETE') {
    items.delete(id);
    configChange(org, 'delete', kind, obj);
    return send(res, 200, { id });
  }
  send(res, 405, { error: 'Method not allowed' });
}

function core(account, parts, method, body, q, res) {
  const org = organizations.get(account.organization);
  const [first, ...rest] = parts;
  const isArray = Array.isArray(body);
  const withOrg = (o) => Object.assign({}, o, { organization_id: org.id, receivedAt: new Date().toISOString() });
  if (first === 'current_user' && method === 'GET') return send(res, 200, Object.assign(userJSON(account), { organization: organizationJSON(account) }));
  if (first === 'package' && method === 'GET') return send(res, 200, geoSearch(org, q, Number(q.get('limit')) || undefined));
  if (TYPES[first]) return objects(org, first, rest, method, body, q, res);
  if (method === 'POST' && first === 'events' && !rest.length && body && !isArray) {
    store.events.push(withOrg(body));
    return send(res, 201, { ok: true });
  }
  if (method === 'POST' && rest[0] === 'batch' && rest.length === 1 && ['positions', 'events', 'telemetries'].includes(first)) {
    if (!isArray) return send(res, 400, { error: 'JSON array expected' });
    store[first].push(...body.map(withOrg));
    if (first === 'positions') publishPositions(org, body);
    return send(res, 201, { count: body.length });
  }
  if (method === 'POST' && first === 'visitors' && !rest.length && body && body.id) {
    store.visitors = store.visitors.filter((v) => v.id !== body.id || v.organization_id !== org.id);
    store.visitors.push(withOrg(body));
    return send(res, 201, { id: body.id });
  }
  if (method === 'DELETE' && first === 'positions' && rest.length === 1) {
    store.positionDeletes.push({ visitor_id: rest[0], organization_id: org.id, receivedAt: new Date().toISOString() });
    ref('organizations/' + org.id + '/positions/' + rest[0]).remove();
    return send(res, 200, { id: rest[0] });
  }
  send(res, 404, { error: 'Not found' });
}

function debug(parts, method, body, res) {
  if (parts[0] === 'store' && parts.length === 1) {
    if (method === 'DELETE') for (const k of Object.keys(store)) store[k] = [];
    return send(res, 200, store);
  }
  if (parts[0] === 'output' && parts.length === 3 && method === 'POST' && body && typeof body === 'object') {
    const child = ref('organizations/' + parts[1] + '/output/' + parts[2]).push();
    child.set(body);
    return send(res, 201, { key: child.key });
  }
  if (parts[0] === 'fail' && parts.length > 2 && method === 'PUT') {
    failures.set(parts.slice(2).join('/'), Number(parts[1]));
    return send(res, 200, {});
  }
  if (parts[0] === 'firebase') {
    const r = ref(parts.slice(1).join('/'));
    if (method === 'GET') return r.once('value').then((snap) => send(res, 200, snap.val()));
    if (method === 'PUT' && body !== undefined) { r.set(body); return send(res, 200, body); }
    if (method === 'DELETE') { r.remove(); return send(res, 200, null); }
  }
  send(res, 404, { error: 'Not found' });
}

function handle(req, res, raw) {
  const url = new URL(req.url, 'http://localhost');
  const parts = url.pathname.split('/').filter(Boolean).map(decodeURIComponent);
  const [prefix, ...rest] = parts;
  const method = req.method;
  let body;
  if (raw.length && prefix !== 'core_auth') {
    try { body = JSON.parse(raw); } catch (e) { return send(res, 400, { error: 'Invalid JSON' }); }
  }
  if (prefix === 'images' && rest.length === 1 && method === 'GET') {
    const file = path.join(IMAGES, path.basename(rest[0]));
    if (!fs.existsSync(file)) return send(res, 404, { error: 'Not found' });
    const types = { '.png': 'image/png', '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.gif': 'image/gif' };
    return send(res, 200, fs.readFileSync(file), types[path.extname(file).toLowerCase()] || 'application/octet-stream');
  }
  if (prefix === 'debug') return debug(rest, method, body, res);
  if (prefix === 'core_auth' && method === 'POST' && rest.length === 1) {
    const form = new URLSearchParams(raw);
    if (rest[0] === 'registration') return register(form, res);
    if (rest[0] === 'login') {
      const account = accounts.get(form.get('email'));
      if (!account || account.password !== form.get('password')) return send(res, 401, { error: 'Invalid e-mail or password' });
      return send(res, 200, { token: account.token, user: userJSON(account), organization: organizationJSON(account) });
    }
  }
  if (prefix === 'core') {
    const auth = /^Bearer (.+)$/.exec(req.headers.authorization || '');
    const account = auth && tokens.get(auth[1]);
    if (!account) return send(res, rest[0] === 'current_user' ? 401 : UNAUTHORIZED_DATA, { error: 'Invalid or missing token' });
    const failure = failures.get(rest.join('/'));
    if (failure) {
      failures.delete(rest.join('/'));
      return send(res, failure, { error: 'Failure set by /debug/fail' });
    }
    return core(account, rest, method, body, url.searchParams, res);
  }
  send(res, 404, { error: 'Not found' });
}

function listen(server, port) {
  return new Promise((resolve, reject) => {
    server.once('error', reject);
    server.listen(port, '127.0.0.1', () => resolve(server.address().port));
  });
}

async function main() {
  const portOf = (name, def) => (process.env[name] === undefined || process.env[name] === '' ? def : Number(process.env[name]));
  const fbHttp = http.createServer((req, res) => send(res, 404, { error: 'Not found' }));
  const firebasePort = await listen(fbHttp, portOf('FIREBASE_PORT', 3200));
  fb = new FirebaseServer({ server: fbHttp }, 'localhost:' + firebasePort);
  fb.setAuthSecret(SECRET);
  const rest = http.createServer((req, res) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
      try {
        handle(req, res, Buffer.concat(chunks).toString('utf8'));
      } catch (e) {
        console.error(e);
        send(res, 500, { error: String(e.message || e) });
      }
    });
  });
  const restPort = await listen(rest, portOf('REST_PORT', 3100));
  if (process.env.SEED_FILE) {
    const seed = JSON.parse(fs.readFileSync(process.env.SEED_FILE, 'utf8').replace(/\$\{REST_PORT\}/g, restPort));
    (seed.organizations || []).forEach(addOrganization);
    (seed.accounts || []).forEach(addAccount);
  }
  console.log('stand-in ready rest=' + restPort + ' firebase=' + firebasePort);
}

for (const signal of ['SIGINT', 'SIGTERM']) process.on(signal, () => process.exit(0));
main().catch((e) => {
  console.error(e);
  process.exit(1);
});
