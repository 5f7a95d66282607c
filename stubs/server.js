'use strict';
/*
 * A stand-in for the app's server, written from the app's calls; keeps everything in memory
 * (uploaded files go to a temp dir that is removed on exit). Used by the app's JUnit/Robolectric tests.
 *
 * Command line:
 *   node stubs/server.js [--port N] [--chunk-mb N] [--ring-seconds N] [--apk FILE --apk-version V]
 * Listens on 127.0.0.1 (port 0 = a free one). stdout gets only these lines (tests parse them):
 *   listening on <port>            once, when listening
 *   code <email> <6 digits>        a sign-in code was "mailed"
 *   device <userId> <device_id>    a device was registered
 *   crash <userId> <first line>    a crash report arrived (userId 0 without a session)
 * Everything else is logged to stderr.
 *
 * HTTP: the routes of src/main/java/ru/torrotia/app/net/ApiService.kt under /api, plus
 * GET /files/<id>/<name> (session needed) and GET /app/<apk name> (no session). A chunked upload begun with
 * size 0 has an unknown size: it takes chunks 0, 1, ... until complete.
 * Session: cookie sid (HttpOnly, Path=/, Max-Age one year); auth/*, avatars (the new user's badge picker),
 * app/version and app/crash answer without one. Errors: 4xx {"ok":false,"error":"..."}.
 *
 * Socket.IO (default path /socket.io/), authenticated by the same sid cookie; each socket joins
 * room user:<id>; "to a user" means to all of that user's sockets.
 * Server -> client:
 *   presence          {user_id, online, last_seen}                 to everyone, on a user's first connect / last disconnect
 *   message:new       MessageDto                                   to active community members / both chat parties (sender too)
 *   message:updated   {id, section_id, conversation_id}            same audience, after edit/delete/pin/react/vote/close/rsvp
 *   typing            {section_id, conversation_id, user_id, nickname}  to the other users of that chat
 *   read              {conversation_id, user_id, last_read}        to the peer of a private chat
 *   section:created   {community_id, section_id}                   to community members
 *   section:deleted   {community_id, section_id}                   to community members
 *   community:updated {community_id}                               to community members
 *   community:deleted {community_id}                               to community members (sent before removal)
 *   community:removed {community_id}                               to a kicked or banned user
 *   community:approved {community_id}                              to a user whose join request was approved
 *   call:incoming     {call_id, call_type, from_user, sdp:{type,sdp}}  to the callee
 *   call:answer       {call_id, sdp:{type,sdp}}                    to the caller
 *   call:ice          {call_id, candidate:{sdp_mid, sdp_mline_index, candidate}}  to the other party
 *   call:ended        {call_id, reason: hangup|declined|missed}    to the other party
 *   call:missed       {call_id, from_user}                         to the callee (caller gave up or ring timeout)
 *   call:cancelled    {call_id}                                    to the callee (after a decline: stops ringing on all devices)
 * Client -> server (a trailing ack callback, when given, always gets {ok:true,...} or {ok:false,error}):
 *   typing          {section_id?, conversation_id?}                       (no ack)
 *   message:send    {conversation_id, body, attachments:[UploadResponse], reply_to_id?}  ack {ok, message}
 *                   (section_id instead of conversation_id posts to a section, as the HTTP route does)
 *   message:edit    {message_id, body}                                    own messages only
 *   message:delete  {message_id}                                          own, or moderator+ of the community
 *   message:pin     {message_id, pinned}                                  section messages, moderator+
 *   message:react   {message_id, emoji}                                   toggles the caller's reaction
 *   call:offer      {to_user_id, call_type, sdp:{type,sdp}}               ack {ok, call_id}; rings --ring-seconds
 *   call:answer     {call_id, sdp}                                        callee; call becomes active
 *   call:ice        {call_id, candidate}                                  relayed to the other party
 *   call:decline    {call_id}                                             callee, while ringing
 *   call:hangup     {call_id}                                             either party (missed / declined / ended)
 */
const fs = require('fs');
const os = require('os');
const path = require('path');
const http = require('http');
const crypto = require('crypto');
const express = require('express');
const multer = require('multer');
const { Server } = require('socket.io');

// ---------- command line ----------
const argv = process.argv.slice(2);
function arg(name, def) {
  const i = argv.indexOf('--' + name);
  return i >= 0 && i + 1 < argv.length ? argv[i + 1] : def;
}
const PORT = Number(arg('port', 0));
const CHUNK_MB = Number(arg('chunk-mb', 8));
const RING_SECONDS = Number(arg('ring-seconds', 45));
const APK = arg('apk', '');
const APK_VERSION = arg('apk-version', '');
const MB = 1048576;
const LIMITS = { chunk_mb: CHUNK_MB, image_mb: 30, video_mb: 300, audio_mb: 25, file_mb: 300, max_attachments: 10 };

let apkInfo = { version: '', url: '', page: '', size: 0, sha256: '' };
if (APK) {
  const data = fs.readFileSync(APK); // computed once; tests may change the file later
  apkInfo = {
    version: APK_VERSION, url: '/app/' + path.basename(APK), page: '', size: data.length,
    sha256: crypto.createHash('sha256').update(data).digest('hex'),
  };
}

const DIR = fs.mkdtempSync(path.join(os.tmpdir(), 'torrotia-stub-'));
process.on('exit', () => fs.rmSync(DIR, { recursive: true, force: true }));
process.on('SIGINT', () => process.exit(0));
process.on('SIGTERM', () => process.exit(0));

// ---------- constants ----------
const AVATARS = ['😀', '😎', '🤓', '🦊', '🐱', '🐶', '🐼', '🐨', '🦁', '🐸', '🐙', '🦄', '🌻', '🚀', '⚽', '🎸'];
const COLORS = ['indigo', 'blue', 'teal', 'green', 'amber', 'orange', 'red', 'violet'];
const ICONS = ['💬', '📢', '🎮', '🎵', '📚', '💻', '⚽', '🎨', '🍕', '✈️', '🏠', '💼', '🎓', '🔬', '🌍', '❤️'];
const EMOJI = [
  { name: 'Смайлы', emoji: ['😀', '😂', '😊', '😍', '😎', '🤔', '😢', '😡', '😴', '🥳'] },
  { name: 'Жесты', emoji: ['👍', '👎', '👏', '🙏', '👋', '💪', '🤝', '✌️', '👌', '🤞'] },
  { name: 'Животные', emoji: ['🐱', '🐶', '🦊', '🐼', '🐸', '🦁', '🐙', '🦄', '🐝', '🐢'] },
  { name: 'Еда', emoji: ['🍎', '🍕', '🍔', '🍰', '☕', '🍺', '🍣', '🥗', '🍩', '🍇'] },
];
const RANK = { member: 0, moderator: 1, admin: 2, owner: 3 };

// ---------- state ----------
const seq = {};
const next = (kind) => (seq[kind] = (seq[kind] || 0) + 1);
const now = () => new Date().toISOString();
const users = new Map();        // id -> user
const codes = new Map();        // email -> code
const sessions = new Map();     // sid -> userId
const sockCount = new Map();    // userId -> connected sockets
const communities = new Map();  // id -> community
const members = new Map();      // communityId -> Map(userId -> {role, status: active|pending|banned, notify_mode, muted_until})
const sections = new Map();     // id -> section
const chats = new Map();        // 's<id>' | 'c<id>' -> [message] in id order
const messages = new Map();     // id -> message
const reads = new Map();        // '<chatKey>:<userId>' -> last read message id
const conversations = new Map();// id -> {id, a, b, created_at, updated_at}
const polls = new Map();        // id -> poll
const events = new Map();       // id -> event
const invites = new Map();      // code -> invite
const files = new Map();        // id -> {id, name, mime, size, file, duration_ms}
const uploads = new Map();      // upload_id -> chunked upload session
const calls = new Map();        // id -> call
const missed = new Map();       // userId -> [callId] not yet returned by sync
const crashes = [];
const TURN_SECRET = crypto.randomBytes(32);

// ---------- helpers ----------
const E = (status, error) => Object.assign(new Error(error), { status });
const int = (v) => (v === undefined || v === null || v === '' ? NaN : Number(v));
const str = (v) => (v === undefined || v === null ? '' : String(v));
const has = (v) => v !== undefined && v !== null;
const low = (v) => str(v).toLowerCase();
const chatOf = (m) => (m.section_id ? 's' + m.section_id : 'c' + m.conversation_id);
const online = (uid) => (sockCount.get(uid) || 0) > 0;
const toUser = (uid) => 'user:' + uid;

function normPhone(raw) {
  let d = str(raw).replace(/\D/g, '');
  if (d.length === 11 && d[0] === '8') d = '7' + d.slice(1);
  if (d.length === 10) d = '7' + d;
  return d.length === 11 && d[0] === '7' ? '+' + d : '';
}
function kindOf(mime) {
  for (const k of ['image', 'video', 'audio']) if (low(mime).startsWith(k + '/')) return k;
  return 'file';
}
function mustUser(id) {
  const u = users.get(int(id));
  if (!u) throw E(404, 'Пользователь не найден');
  return u;
}
function userDto(u, viewer) {
  return {
    id: u.id, nickname: u.nickname, avatar: { ...u.avatar }, phone: u.phone, online: online(u.id),
    last_seen: u.last_seen, email: viewer === u.id ? u.email : '', bio: u.bio, is_admin: false,
  };
}
function addEvent(u, event, req, platform) {
  const ip = str(req.ip || req.socket.remoteAddress).replace(/^::ffff:/, '');
  u.events.push({ event, ip, platform: platform || 'android', created_at: now() });
}

// communities & membership
function mustCommunity(id) {
  const c = communities.get(int(id));
  if (!c) throw E(404, 'Сообщество не найдено');
  return c;
}
const memberOf = (cid, uid) => members.get(cid).get(uid) || null;
function active(cid, uid) {
  const m = memberOf(cid, uid);
  return m && m.status === 'active' ? m : null;
}
function mustActive(cid, uid) {
  const m = active(cid, uid);
  if (!m) throw E(403, 'Вы не участник');
  return m;
}
function mustRole(cid, uid, role) {
  const m = mustActive(cid, uid);
  if (RANK[m.role] < RANK[role]) throw E(403, 'Недостаточно прав');
  return m;
}
const activeIds = (cid) => [...members.get(cid)].filter(([, m]) => m.status === 'active').map(([id]) => id);
const memberIds = (cid) => [...members.get(cid)].filter(([, m]) => m.status !== 'banned').map(([id]) => id);
const sectionsOf = (cid) => [...sections.values()].filter((s) => s.community_id === cid).sort((a, b) => a.position - b.position || a.id - b.id);
const lastRead = (key, uid) => reads.get(key + ':' + uid) || 0;
const unreadIn = (key, uid) => (chats.get(key) || []).filter((m) => m.sender_id !== uid && !m.is_deleted && m.id > lastRead(key, uid)).length;
const lastOf = (key) => { const l = chats.get(key) || []; return l.length ? l[l.length - 1] : null; };

function sectionDto(s, uid) {
  const key = 's' + s.id, last = lastOf(key);
  return {
    id: s.id, community_id: s.community_id, title: s.title, icon: s.icon, description: s.description,
    position: s.position, kind: s.kind, post_policy: s.post_policy, is_default: s.is_default,
    unread: unreadIn(key, uid), last_message: last ? messageDto(last, uid) : null,
  };
}
function communityDto(c, uid) {
  const m = memberOf(c.id, uid);
  const isActive = m && m.status === 'active';
  const secs = isActive ? sectionsOf(c.id).map((s) => sectionDto(s, uid)) : [];
  return {
    id: c.id, slug: c.slug, title: c.title, description: c.description, icon: c.icon, color: c.color,
    is_public: c.is_public, join_policy: c.join_policy, invite_policy: c.invite_policy,
    members_count: activeIds(c.id).length,
    my_role: m && m.status !== 'banned' ? m.role : '', notify_mode: m ? m.notify_mode : 'all',
    status: m && m.status !== 'banned' ? m.status : '',
    unread: secs.reduce((n, s) => n + s.unread, 0), sections: secs, invite: null,
  };
}
function inviteDto(i) {
  return { code: i.code, url: i.url, uses: i.uses, max_uses: i.max_uses, is_valid: inviteValid(i), expires_at: i.expires_at };
}
const inviteValid = (i) => (!i.expires_at || Date.parse(i.expires_at) > Date.now()) && (i.max_uses === 0 || i.uses < i.max_uses);
function postDenied(s, uid) {
  const m = mustActive(s.community_id, uid);
  if (s.post_policy === 'admins' && RANK[m.role] < RANK.admin) return 'Писать могут только администраторы';
  if (m.muted_until > Date.now()) {
    const d = new Date(m.muted_until);
    return 'Вы в мьюте до ' + String(d.getHours()).padStart(2, '0') + ':' + String(d.getMinutes()).padStart(2, '0');
  }
  return '';
}
function joinAs(c, uid, status) {
  const m = memberOf(c.id, uid);
  if (m) m.status = status;
  else members.get(c.id).set(uid, { role: 'member', status, notify_mode: 'all', muted_until: 0 });
}
function removeCommunity(c) {
  for (const s of sectionsOf(c.id)) removeSection(s);
  for (const [code, i] of invites) if (i.community_id === c.id) invites.delete(code);
  members.delete(c.id);
  communities.delete(c.id);
}
function removeSection(s) {
  for (const m of chats.get('s' + s.id) || []) messages.delete(m.id);
  chats.delete('s' + s.id);
  sections.delete(s.id);
}

// messages
function mustSection(id) {
  const s = sections.get(int(id));
  if (!s) throw E(404, 'Раздел не найден');
  return s;
}
function mustConversation(id, uid) {
  const c = conversations.get(int(id));
  if (!c) throw E(404, 'Беседа не найдена');
  if (c.a !== uid && c.b !== uid) throw E(403, 'Вы не участник');
  return c;
}
const peerOf = (c, uid) => (c.a === uid ? c.b : c.a);
function canRead(m, uid) {
  if (m.section_id) return !!active(m.community_id, uid);
  const c = conversations.get(m.conversation_id);
  return !!c && (c.a === uid || c.b === uid);
}
function mustMessage(id, uid) {
  const m = messages.get(int(id));
  if (!m) throw E(404, 'Сообщение не найдено');
  if (!canRead(m, uid)) throw E(403, 'Нет доступа');
  return m;
}
function pollDto(p, uid) {
  const voters = new Set(p.options.flatMap((o) => [...o.voters]));
  return {
    id: p.id, question: p.question, total_votes: voters.size, is_closed: p.is_closed, multi: p.multi,
    options: p.options.map((o) => ({ id: o.id, text: o.text, votes: o.voters.size, mine: o.voters.has(uid) })),
  };
}
function eventDto(ev, uid) {
  const counts = { yes: 0, maybe: 0, no: 0 };
  for (const a of ev.answers.values()) counts[a]++;
  return {
    id: ev.id, title: ev.title, starts_at: ev.starts_at, place: ev.place, description: ev.description,
    counts, my_answer: ev.answers.get(uid) || '',
  };
}
function messageDto(m, uid) {
  const u = users.get(m.sender_id), s = sections.get(m.section_id), c = s && communities.get(s.community_id);
  const gone = m.is_deleted;
  return {
    id: m.id, section_id: m.section_id, conversation_id: m.conversation_id, community_id: m.community_id,
    sender_id: m.sender_id, sender: u.nickname, sender_avatar: { ...u.avatar },
    body: gone ? '' : m.body, kind: m.kind, is_deleted: gone, is_edited: m.is_edited, is_pinned: m.is_pinned,
    created_at: m.created_at, attachments: gone ? [] : m.attachments.map((a) => ({ ...a })),
    reactions: gone ? [] : [...m.reactions].filter(([, set]) => set.size).map(([emoji, set]) => ({ emoji, count: set.size, mine: set.has(uid) })),
    reply_to: m.reply_to ? { ...m.reply_to } : null,
    poll: m.poll_id && !gone ? pollDto(polls.get(m.poll_id), uid) : null,
    event: m.event_id && !gone ? eventDto(events.get(m.event_id), uid) : null,
    section_title: s ? s.title : '', section_icon: s ? s.icon : '',
    community_title: c ? c.title : '', community_icon: c ? c.icon : '',
  };
}
// users who see a chat's messages
function audience(m) {
  if (m.section_id) return activeIds(m.community_id);
  const c = conversations.get(m.conversation_id);
  return c ? [c.a, c.b] : [];
}
function emitNew(m) {
  for (const uid of audience(m)) io.to(toUser(uid)).emit('message:new', messageDto(m, uid));
}
function emitUpdated(m) {
  io.to(audience(m).map(toUser)).emit('message:updated', { id: m.id, section_id: m.section_id, conversation_id: m.conversation_id });
}
function attachmentFrom(a) {
  const f = files.get(int(str(a && a.path).split('/')[2]));
  if (!f || str(a.path) !== fileUrl(f)) throw E(400, 'Вложение не найдено');
  const { path: url, ...rest } = uploadResponse(f);
  return { id: next('attachments'), url, ...rest, duration_ms: Number(a.duration_ms) > 0 ? Number(a.duration_ms) : f.duration_ms };
}
// target: {section} or {conversation}; data: {body, attachments, reply_to_id}; extra: poll/event fields
function postMessage(target, uid, data, extra) {
  const body = str(data.body);
  const atts = Array.isArray(data.attachments) ? data.attachments : [];
  if (!extra && !body.trim() && !atts.length) throw E(400, 'Пустое сообщение');
  if (atts.length > LIMITS.max_attachments) throw E(400, 'Слишком много вложений');
  const s = target.section, c = target.conversation;
  if (s) { const why = postDenied(s, uid); if (why) throw E(403, why); }
  const attachments = atts.map(attachmentFrom);
  const key = s ? 's' + s.id : 'c' + c.id;
  let reply_to = null;
  const r = has(data.reply_to_id) && messages.get(int(data.reply_to_id));
  if (r && chatOf(r) === key) reply_to = { id: r.id, sender: users.get(r.sender_id).nickname, text: r.is_deleted ? '' : r.body };
  const m = {
    id: next('messages'), section_id: s ? s.id : 0, conversation_id: c ? c.id : 0, community_id: s ? s.community_id : 0,
    sender_id: uid, body, kind: 'text', is_deleted: false, is_edited: false, is_pinned: false, created_at: now(),
    attachments, reactions: new Map(), reply_to, poll_id: 0, event_id: 0, ...extra,
  };
  messages.set(m.id, m);
  if (!chats.has(key)) chats.set(key, []);
  chats.get(key).push(m);
  if (c) c.updated_at = m.created_at;
  emitNew(m);
  return m;
}
function page(key, before, uid) {
  const all = chats.get(key) || [];
  const b = int(before);
  const older = b > 0 ? all.filter((m) => m.id < b) : all;
  return {
    messages: older.slice(-50).map((m) => messageDto(m, uid)),
    pinned: all.filter((m) => m.is_pinned && !m.is_deleted).map((m) => messageDto(m, uid)),
    last_read_message_id: lastRead(key, uid),
  };
}
function readableKeys(uid, forSync) {
  const keys = new Set();
  for (const [cid, map] of members) {
    const m = map.get(uid);
    if (m && m.status === 'active' && !(forSync && m.notify_mode === 'off')) for (const s of sectionsOf(cid)) keys.add('s' + s.id);
  }
  for (const c of conversations.values()) if (c.a === uid || c.b === uid) keys.add('c' + c.id);
  return keys;
}
function search(keys, q, uid) {
  const needle = low(q), out = [];
  for (const key of keys) for (const m of chats.get(key) || []) if (!m.is_deleted && low(m.body).includes(needle)) out.push(m);
  return { messages: out.sort((a, b) => b.id - a.id).slice(0, 50).map((m) => messageDto(m, uid)) };
}

// files
const fileUrl = (f) => '/files/' + f.id + '/' + encodeURIComponent(f.name);
function addFile(tmpPath, name, mime, size, duration_ms) {
  const f = { id: next('files'), name: name || 'file', mime: mime || 'application/octet-stream', size, duration_ms: Number(duration_ms) > 0 ? Number(duration_ms) : 0 };
  f.kind = kindOf(f.mime);
  f.file = path.join(DIR, 'f' + f.id);
  fs.renameSync(tmpPath, f.file);
  files.set(f.id, f);
  return f;
}
const overLimit = (mime, size) => size > LIMITS[kindOf(mime) + '_mb'] * MB;
const uploadResponse = (f) => ({
  path: fileUrl(f), thumb: f.kind === 'image' ? fileUrl(f) : '', name: f.name, mime: f.mime, size: f.size,
  kind: f.kind, width: 0, height: 0, duration_ms: f.duration_ms,
});
function dropUpload(id) {
  const up = uploads.get(id);
  if (!up) return;
  for (const i of up.parts.keys()) fs.rmSync(path.join(DIR, 'u' + id + '_' + i), { force: true });
  uploads.delete(id);
}

// calls
const sdpOf = (d) => ({ type: str(d.sdp && d.sdp.type), sdp: str(d.sdp && d.sdp.sdp) });
const otherParty = (call, uid) => (call.caller === uid ? call.callee : call.caller);
function mustCall(id, uid) {
  const call = calls.get(int(id));
  if (!call) throw E(404, 'Звонок не найден');
  if (call.caller !== uid && call.callee !== uid) throw E(403, 'Нет доступа');
  return call;
}
function finishCall(call, status) {
  clearTimeout(call.timer);
  call.status = status;
  call.ended_at = now();
}
function missCall(call) {
  finishCall(call, 'missed');
  if (!missed.has(call.callee)) missed.set(call.callee, []);
  missed.get(call.callee).push(call.id);
  io.to(toUser(call.callee)).emit('call:missed', { call_id: call.id, from_user: userDto(users.get(call.caller), call.callee) });
  io.to(toUser(call.caller)).emit('call:ended', { call_id: call.id, reason: 'missed' });
}
function declineCall(call) {
  finishCall(call, 'declined');
  io.to(toUser(call.caller)).emit('call:ended', { call_id: call.id, reason: 'declined' });
  io.to(toUser(call.callee)).emit('call:cancelled', { call_id: call.id });
}

// ---------- HTTP ----------
const app = express();
app.set('trust proxy', false);
app.use(express.json({ limit: '10mb' }));

function parseCookies(header) {
  const out = {};
  for (const part of str(header).split(';')) {
    const i = part.indexOf('=');
    if (i > 0) out[part.slice(0, i).trim()] = decodeURIComponent(part.slice(i + 1).trim());
  }
  return out;
}
function startSession(res, u) {
  const sid = crypto.randomBytes(24).toString('hex');
  sessions.set(sid, u.id);
  res.cookie('sid', sid, { httpOnly: true, path: '/', maxAge: 365 * 24 * 3600 * 1000 });
}
const OPEN = /^\/api\/(auth\/|avatars$|app\/version$|app\/crash$)|^\/app\//;
app.use((req, res, next) => {
  req.sid = parseCookies(req.headers.cookie).sid;
  req.uid = sessions.get(req.sid) || 0;
  if (!req.uid && !OPEN.test(req.path)) return res.status(401).json({ ok: false, error: 'Нужно войти' });
  next();
});

function sendErr(res, e) {
  if (e.status && e.status < 500) return res.status(e.status).json({ ok: false, error: e.message });
  console.error(e);
  res.status(500).json({ ok: false, error: 'Ошибка сервера' });
}
// route('post', 'auth/code', (req, uid) => reply, ...middleware)
function route(verb, p, fn, ...mw) {
  app[verb]('/api/' + p, ...mw, (req, res) => {
    try {
      const out = fn(req, req.uid, res);
      if (out !== undefined) res.json(out);
    } catch (e) {
      sendErr(res, e);
    }
  });
}
const multi = multer({ dest: DIR, limits: { fileSize: 300 * MB }, defParamCharset: 'utf8' }).single('file');
function takeFile(req, res, next) {
  multi(req, res, (e) => {
    if (!e) return next();
    sendErr(res, e.code === 'LIMIT_FILE_SIZE' ? E(413, 'Файл слишком большой') : E(400, 'Не удалось принять файл'));
  });
}

// --- sign-in ---
function emailOf(body) {
  const email = str(body && body.email).trim();
  if (!/^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(email)) throw E(400, 'Укажите правильный адрес почты');
  return email;
}
// emails compare case-insensitively; codes are keyed by the lower-cased address
const findByEmail = (email) => [...users.values()].find((u) => low(u.email) === low(email));
function issueCode(req) {
  const email = emailOf(req.body);
  const code = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
  codes.set(low(email), code);
  console.log(`code ${email} ${code}`);
  return { ok: true, exists: !!findByEmail(email) };
}
route('post', 'auth/code', issueCode);
route('post', 'auth/code/resend', issueCode);
route('post', 'auth/code/confirm', (req, uid, res) => {
  const b = req.body || {};
  const email = emailOf(b);
  if (codes.get(low(email)) !== str(b.code).trim() || !str(b.code).trim()) throw E(400, 'Неверный код');
  let u = findByEmail(email);
  if (!u) {
    if (!has(b.nickname)) {
      return {
        ok: true, exists: false, next: 'nickname', suggest_nickname: email.split('@')[0],
        suggest_avatar: { emoji: AVATARS[crypto.randomInt(AVATARS.length)], color: COLORS[crypto.randomInt(COLORS.length)] },
      };
    }
    const nickname = str(b.nickname).trim();
    if (!nickname) throw E(400, 'Введите имя');
    const emoji = str(b.avatar_emoji).trim();
    const color = COLORS.includes(b.avatar_color) ? b.avatar_color : 'indigo';
    u = {
      id: next('users'), email, nickname, bio: '', phone: normPhone(b.phone), last_seen: null, created_at: now(),
      avatar: { kind: emoji ? 'preset' : 'none', url: '', emoji, color }, devices: new Map(), events: [],
    };
    users.set(u.id, u);
  }
  codes.delete(low(email));
  startSession(res, u);
  addEvent(u, 'login', req);
  return { ok: true, exists: true, user: userDto(u, u.id) };
});
route('post', 'auth/logout', (req, uid, res) => {
  if (req.sid) {
    sessions.delete(req.sid);
    io.in('sid:' + req.sid).disconnectSockets(true);
  }
  res.clearCookie('sid', { path: '/', httpOnly: true });
  return { ok: true };
});

// --- profile & people ---
route('get', 'me', (req, uid) => ({ user: userDto(users.get(uid), uid) }));
route('get', 'users/search', (req, uid) => {
  const q = low(req.query.q).trim();
  if (!q) return { users: [] };
  return { users: [...users.values()].filter((u) => u.id !== uid && (low(u.nickname).includes(q) || low(u.email) === q)).map((u) => userDto(u, uid)) };
});
route('get', 'users/:id', (req, uid) => {
  const u = mustUser(req.params.id);
  const shared = [...communities.values()].filter((c) => active(c.id, uid) && active(c.id, u.id))
    .map((c) => ({ id: c.id, title: c.title, icon: c.icon, role: active(c.id, u.id).role }));
  const conv = [...conversations.values()].find((c) => (c.a === uid && c.b === u.id) || (c.b === uid && c.a === u.id));
  return { user: { ...userDto(u, uid), communities: shared, conversation_id: conv ? conv.id : 0 } };
});
route('post', 'profile', (req, uid) => {
  const b = req.body || {}, u = users.get(uid);
  if (has(b.nickname)) {
    if (!str(b.nickname).trim()) throw E(400, 'Введите имя');
    u.nickname = str(b.nickname).trim();
  }
  if (has(b.bio)) u.bio = str(b.bio);
  if (has(b.phone)) u.phone = normPhone(b.phone);
  if (has(b.avatar_emoji)) {
    u.avatar.emoji = str(b.avatar_emoji).trim();
    if (u.avatar.kind !== 'photo') u.avatar.kind = u.avatar.emoji ? 'preset' : 'none';
  }
  if (COLORS.includes(b.avatar_color)) u.avatar.color = b.avatar_color;
  return { ok: true };
});
route('post', 'profile/avatar', (req, uid) => {
  const f = req.file;
  if (!f) throw E(400, 'Файл не получен');
  if (kindOf(f.mimetype) !== 'image') { fs.rmSync(f.path, { force: true }); throw E(400, 'Нужна картинка'); }
  if (overLimit(f.mimetype, f.size)) { fs.rmSync(f.path, { force: true }); throw E(413, 'Файл слишком большой'); }
  const file = addFile(f.path, f.originalname, f.mimetype, f.size, 0);
  const u = users.get(uid);
  u.avatar = { ...u.avatar, kind: 'photo', url: fileUrl(file) };
  return { user: userDto(u, uid) };
}, takeFile);
route('delete', 'profile/avatar', (req, uid) => {
  const u = users.get(uid);
  u.avatar = { ...u.avatar, kind: u.avatar.emoji ? 'preset' : 'none', url: '' };
  return { user: userDto(u, uid) };
});
route('get', 'avatars', () => ({ avatars: AVATARS, colors: COLORS }));
route('get', 'emoji', () => ({ categories: EMOJI }));
route('post', 'contacts/match', (req, uid) => {
  const phones = Array.isArray(req.body && req.body.phones) ? req.body.phones.slice(0, 2000) : [];
  const matches = [];
  for (const phone of phones) {
    const p = normPhone(phone);
    if (!p) continue;
    for (const u of users.values()) if (u.id !== uid && u.phone === p) matches.push({ phone: str(phone), user: userDto(u, uid) });
  }
  return { matches };
});
route('post', 'device', (req, uid) => {
  const b = req.body || {}, u = users.get(uid);
  const device_id = str(b.device_id).trim();
  if (!device_id) throw E(400, 'Не указано устройство');
  u.devices.set(device_id, { device_id, platform: str(b.platform) || 'android', app_version: str(b.app_version), model: str(b.model), updated_at: now() });
  console.log(`device ${uid} ${device_id}`);
  addEvent(u, 'device', req, str(b.platform) || 'android');
  return { ok: true };
});
route('get', 'connections', (req, uid) => ({ events: users.get(uid).events.slice().reverse() }));
route('post', 'app/crash', (req, uid) => {
  const b = req.body || {};
  crashes.push({ user_id: uid, text: str(b.text), version: str(b.version), model: str(b.model), stacktrace: str(b.stacktrace), created_at: now() });
  console.log(`crash ${uid} ${str(b.text).split(/\r?\n/)[0]}`);
  return { ok: true };
});

// --- communities ---
route('get', 'communities', (req, uid) => ({
  communities: [...communities.values()].filter((c) => { const m = memberOf(c.id, uid); return m && m.status !== 'banned'; }).map((c) => communityDto(c, uid)),
  icons: ICONS, colors: COLORS,
}));
route('get', 'communities/:id', (req, uid) => {
  const c = mustCommunity(req.params.id), m = memberOf(c.id, uid);
  if (!c.is_public && !(m && m.status !== 'banned')) throw E(403, 'Вы не участник');
  return { ok: true, community: communityDto(c, uid) };
});
const JOIN = ['open', 'approve', 'invite'], INVITE = ['any', 'admins'];
route('post', 'communities', (req, uid) => {
  const b = req.body || {};
  const title = str(b.title).trim();
  if (!title) throw E(400, 'Укажите название');
  if (has(b.join_policy) && !JOIN.includes(b.join_policy)) throw E(400, 'Неверные настройки');
  const id = next('communities');
  const c = {
    id, slug: (title.toLowerCase().replace(/[^a-z0-9]+/g, '-').replace(/^-|-$/g, '') || 'c') + '-' + id,
    title, description: str(b.description).trim(), icon: str(b.icon) || '💬', color: COLORS[(id - 1) % COLORS.length],
    is_public: !!b.is_public, join_policy: b.join_policy || 'open', invite_policy: 'any', created_at: now(),
  };
  communities.set(id, c);
  members.set(id, new Map([[uid, { role: 'owner', status: 'active', notify_mode: 'all', muted_until: 0 }]]));
  const s = { id: next('sections'), community_id: id, title: 'Общий', icon: '💬', description: '', position: 0, kind: 'chat', post_policy: 'all', is_default: true };
  sections.set(s.id, s);
  return { ok: true, community: communityDto(c, uid) };
});
route('patch', 'communities/:id', (req, uid) => {
  const c = mustCommunity(req.params.id), b = req.body || {};
  mustRole(c.id, uid, 'admin');
  if (has(b.title) && !str(b.title).trim()) throw E(400, 'Укажите название');
  if ((has(b.join_policy) && !JOIN.includes(b.join_policy)) || (has(b.invite_policy) && !INVITE.includes(b.invite_policy))) throw E(400, 'Неверные настройки');
  if (has(b.title)) c.title = str(b.title).trim();
  if (has(b.description)) c.description = str(b.description).trim();
  if (has(b.icon) && str(b.icon)) c.icon = str(b.icon);
  if (has(b.is_public)) c.is_public = !!b.is_public;
  if (has(b.join_policy)) c.join_policy = b.join_policy;
  if (has(b.invite_policy)) c.invite_policy = b.invite_policy;
  io.to(memberIds(c.id).map(toUser)).emit('community:updated', { community_id: c.id });
  return { ok: true, community: communityDto(c, uid) };
});
route('delete', 'communities/:id', (req, uid) => {
  const c = mustCommunity(req.params.id);
  mustRole(c.id, uid, 'owner');
  io.to(memberIds(c.id).map(toUser)).emit('community:deleted', { community_id: c.id });
  removeCommunity(c);
  return { ok: true };
});
function joinReply(c, uid, viaInvite) {
  const m = memberOf(c.id, uid);
  if (m && m.status === 'banned') throw E(403, 'Доступ закрыт');
  if (!m) {
    if (!viaInvite && c.join_policy === 'invite') throw E(403, 'Вступить можно только по приглашению');
    joinAs(c, uid, c.join_policy === 'approve' ? 'pending' : 'active');
    if (viaInvite) viaInvite.uses++;
  }
  const status = memberOf(c.id, uid).status;
  const out = { ok: true, status, community: communityDto(c, uid) };
  if (status === 'pending') out.message = 'Заявка отправлена — ждём одобрения';
  return out;
}
route('post', 'communities/:id/join', (req, uid) => joinReply(mustCommunity(req.params.id), uid, null));
route('post', 'communities/:id/leave', (req, uid) => {
  const c = mustCommunity(req.params.id), m = memberOf(c.id, uid);
  if (m && m.role === 'owner') throw E(400, 'Владелец не может выйти — передайте владение или удалите сообщество');
  if (m && m.status !== 'banned') members.get(c.id).delete(uid);
  return { ok: true };
});
route('get', 'communities/:id/members', (req, uid) => {
  const c = mustCommunity(req.params.id);
  mustActive(c.id, uid);
  const want = req.query.status === 'pending' ? 'pending' : 'active';
  const list = [...members.get(c.id)].filter(([, m]) => m.status === want).map(([id, m]) => {
    const u = users.get(id);
    return { id, nickname: u.nickname, avatar: { ...u.avatar }, online: online(id), role: m.role, status: m.status, muted: m.muted_until > Date.now() };
  });
  list.sort((a, b) => RANK[b.role] - RANK[a.role] || a.id - b.id);
  return { members: list };
});
// member actions: name -> [least role of the caller, handler(c, me, target, uid, targetId, body)]
const MEMBER_ACTIONS = {
  approve: ['admin', (c, me, t, uid, tid) => {
    if (!t || t.status !== 'pending') throw E(404, 'Заявка не найдена');
    t.status = 'active';
    io.to(toUser(tid)).emit('community:approved', { community_id: c.id });
  }],
  reject: ['admin', (c, me, t, uid, tid) => {
    if (!t || t.status !== 'pending') throw E(404, 'Заявка не найдена');
    members.get(c.id).delete(tid);
  }],
  kick: ['moderator', (c, me, t, uid, tid) => {
    mustTarget(t, uid, tid);
    members.get(c.id).delete(tid);
    io.to(toUser(tid)).emit('community:removed', { community_id: c.id });
  }],
  ban: ['moderator', (c, me, t, uid, tid, b) => {
    mustTarget(t, uid, tid);
    Object.assign(t, { status: 'banned', role: 'member', ban_reason: str(b.reason), banned_at: now() });
    io.to(toUser(tid)).emit('community:removed', { community_id: c.id });
  }],
  mute: ['moderator', (c, me, t, uid, tid, b) => {
    mustTarget(t, uid, tid);
    const minutes = Number(b.minutes) || 0;
    if (minutes < 0) throw E(400, 'Неверный срок');
    t.muted_until = minutes > 0 ? Date.now() + minutes * 60000 : 0;
  }],
  role: ['admin', (c, me, t, uid, tid, b) => {
    if (!['member', 'moderator', 'admin'].includes(b.role)) throw E(400, 'Неверная роль');
    mustTarget(t, uid, tid);
    if (t.status !== 'active') throw E(404, 'Участник не найден');
    t.role = b.role;
  }],
  transfer: ['owner', (c, me, t, uid, tid) => {
    mustTarget(t, uid, tid);
    if (t.status !== 'active') throw E(404, 'Участник не найден');
    t.role = 'owner';
    me.role = 'admin';
  }],
};
function mustTarget(t, uid, tid) {
  if (!t || t.status === 'banned') throw E(404, 'Участник не найден');
  if (tid === uid || t.role === 'owner') throw E(403, 'Недостаточно прав');
}
route('post', 'communities/:id/members/:uid/:action', (req, uid) => {
  const action = MEMBER_ACTIONS[req.params.action];
  if (!action) throw E(404, 'Не найдено');
  const c = mustCommunity(req.params.id);
  const me = mustRole(c.id, uid, action[0]);
  const tid = int(req.params.uid);
  action[1](c, me, memberOf(c.id, tid), uid, tid, req.body || {});
  return { ok: true };
});
route('post', 'communities/:id/notify', (req, uid) => {
  const c = mustCommunity(req.params.id), m = memberOf(c.id, uid), mode = req.body && req.body.mode;
  if (!m || m.status === 'banned') throw E(403, 'Вы не участник');
  if (!['all', 'mentions', 'off'].includes(mode)) throw E(400, 'Неверный режим уведомлений');
  m.notify_mode = mode;
  return { ok: true };
});
route('get', 'communities/:id/invites', (req, uid) => {
  const c = mustCommunity(req.params.id);
  mustActive(c.id, uid);
  return { invites: [...invites.values()].filter((i) => i.community_id === c.id).map(inviteDto) };
});
route('post', 'communities/:id/invites', (req, uid) => {
  const c = mustCommunity(req.params.id), b = req.body || {};
  const m = mustActive(c.id, uid);
  if (c.invite_policy === 'admins' && RANK[m.role] < RANK.admin) throw E(403, 'Приглашать может только администратор');
  const ttl = Number(b.ttl_days) || 0, max = Math.max(0, Math.floor(Number(b.max_uses) || 0));
  let code;
  do code = crypto.randomBytes(6).toString('base64url'); while (invites.has(code));
  const i = {
    code, url: `http://${req.headers.host}/i/${code}`, uses: 0, max_uses: max, community_id: c.id, created_by: uid,
    id: next('invites'), expires_at: ttl > 0 ? new Date(Date.now() + ttl * 86400000).toISOString() : null,
  };
  invites.set(code, i);
  return { ok: true, invite: inviteDto(i) };
});
route('post', 'invites/:code/join', (req, uid) => {
  const i = invites.get(req.params.code);
  if (!i || !inviteValid(i)) throw E(404, 'Приглашение недействительно');
  return joinReply(communities.get(i.community_id), uid, i);
});
route('get', 'catalog', (req, uid) => {
  const q = low(req.query.q).trim();
  return { communities: [...communities.values()].filter((c) => c.is_public && (low(c.title).includes(q) || low(c.description).includes(q))).map((c) => communityDto(c, uid)) };
});
route('post', 'communities/:id/sections', (req, uid) => {
  const c = mustCommunity(req.params.id), b = req.body || {};
  mustRole(c.id, uid, 'admin');
  const title = str(b.title).trim();
  if (!title) throw E(400, 'Укажите название');
  const kind = b.kind === 'announce' ? 'announce' : 'chat';
  const secs = sectionsOf(c.id);
  const s = {
    id: next('sections'), community_id: c.id, title, icon: str(b.icon) || '💬', description: str(b.description),
    position: secs.length ? secs[secs.length - 1].position + 1 : 0, kind, post_policy: kind === 'announce' ? 'admins' : 'all', is_default: false,
  };
  sections.set(s.id, s);
  io.to(activeIds(c.id).map(toUser)).emit('section:created', { community_id: c.id, section_id: s.id });
  return { ok: true, section: sectionDto(s, uid) };
});
route('delete', 'sections/:id', (req, uid) => {
  const s = mustSection(req.params.id);
  mustRole(s.community_id, uid, 'admin');
  removeSection(s);
  io.to(activeIds(s.community_id).map(toUser)).emit('section:deleted', { community_id: s.community_id, section_id: s.id });
  return { ok: true };
});

// --- messages ---
route('get', 'sections/:id/messages', (req, uid) => {
  const s = mustSection(req.params.id);
  const m = mustActive(s.community_id, uid);
  const why = postDenied(s, uid);
  return { ...page('s' + s.id, req.query.before, uid), can_post: !why, post_denied_reason: why, my_role: m.role, peer_last_read: 0 };
});
route('get', 'conversations/:id/messages', (req, uid) => {
  const c = mustConversation(req.params.id, uid);
  return { ...page('c' + c.id, req.query.before, uid), can_post: true, post_denied_reason: '', my_role: 'member', peer_last_read: lastRead('c' + c.id, peerOf(c, uid)) };
});
route('post', 'sections/:id/messages', (req, uid) => {
  const s = mustSection(req.params.id);
  return { ok: true, message: messageDto(postMessage({ section: s }, uid, req.body || {}), uid) };
});
route('post', 'sections/:id/polls', (req, uid) => {
  const s = mustSection(req.params.id), b = req.body || {};
  mustActive(s.community_id, uid);
  const question = str(b.question).trim();
  if (!question) throw E(400, 'Укажите вопрос');
  const opts = (Array.isArray(b.options) ? b.options : []).map((o) => str(o).trim()).filter(Boolean);
  if (opts.length < 2) throw E(400, 'Нужно хотя бы два варианта ответа');
  const p = { id: next('polls'), question, multi: !!b.multi, is_closed: false, options: opts.map((text) => ({ id: next('poll_options'), text, voters: new Set() })) };
  polls.set(p.id, p);
  const m = postMessage({ section: s }, uid, { body: question }, { kind: 'poll', poll_id: p.id });
  p.message_id = m.id;
  return { ok: true, message: messageDto(m, uid) };
});
route('post', 'sections/:id/events', (req, uid) => {
  const s = mustSection(req.params.id), b = req.body || {};
  mustActive(s.community_id, uid);
  const title = str(b.title).trim();
  if (!title) throw E(400, 'Укажите название');
  const starts = str(b.starts_at) ? new Date(str(b.starts_at)) : null; // a time without a zone is the server's local time
  if (starts && isNaN(starts)) throw E(400, 'Неверная дата');
  const ev = { id: next('events'), title, starts_at: starts && starts.toISOString(), place: str(b.place), description: str(b.description), answers: new Map() };
  events.set(ev.id, ev);
  const m = postMessage({ section: s }, uid, { body: title }, { kind: 'event', event_id: ev.id });
  ev.message_id = m.id;
  return { ok: true, message: messageDto(m, uid) };
});
function pollMessage(id, uid) {
  const p = polls.get(int(id));
  if (!p || !messages.has(p.message_id)) throw E(404, 'Опрос не найден');
  return [p, mustMessage(p.message_id, uid)];
}
route('post', 'polls/:id/vote', (req, uid) => {
  const [p, m] = pollMessage(req.params.id, uid);
  if (p.is_closed) throw E(400, 'Опрос закрыт');
  const opt = p.options.find((o) => o.id === int(req.body && req.body.option_id));
  if (!opt) throw E(400, 'Нет такого варианта');
  if (opt.voters.has(uid)) opt.voters.delete(uid);
  else {
    if (!p.multi) for (const o of p.options) o.voters.delete(uid);
    opt.voters.add(uid);
  }
  emitUpdated(m);
  return { ok: true, poll: pollDto(p, uid) };
});
route('post', 'polls/:id/close', (req, uid) => {
  const [p, m] = pollMessage(req.params.id, uid);
  if (m.sender_id !== uid && RANK[active(m.community_id, uid).role] < RANK.moderator) throw E(403, 'Недостаточно прав');
  p.is_closed = true;
  emitUpdated(m);
  return { ok: true };
});
route('post', 'events/:id/rsvp', (req, uid) => {
  const ev = events.get(int(req.params.id));
  if (!ev || !messages.has(ev.message_id)) throw E(404, 'Событие не найдено');
  const m = mustMessage(ev.message_id, uid), answer = req.body && req.body.answer;
  if (!['yes', 'maybe', 'no'].includes(answer)) throw E(400, 'Неверный ответ');
  ev.answers.set(uid, answer);
  emitUpdated(m);
  return { ok: true, event: eventDto(ev, uid) };
});
route('get', 'messages/:id', (req, uid) => ({ ok: true, message: messageDto(mustMessage(req.params.id, uid), uid) }));
route('get', 'search', (req, uid) => search(readableKeys(uid, false), req.query.q, uid));
route('get', 'sections/:id/search', (req, uid) => {
  const s = mustSection(req.params.id);
  mustActive(s.community_id, uid);
  return search(['s' + s.id], req.query.q, uid);
});
route('get', 'conversations/:id/search', (req, uid) => search(['c' + mustConversation(req.params.id, uid).id], req.query.q, uid));
route('post', 'sections/:id/read', (req, uid) => {
  const s = mustSection(req.params.id);
  mustActive(s.community_id, uid);
  const last = lastOf('s' + s.id);
  reads.set('s' + s.id + ':' + uid, last ? last.id : 0);
  return { ok: true };
});
route('post', 'conversations/:id/read', (req, uid) => {
  const c = mustConversation(req.params.id, uid), last = lastOf('c' + c.id);
  const last_read = last ? last.id : 0;
  reads.set('c' + c.id + ':' + uid, last_read);
  io.to(toUser(peerOf(c, uid))).emit('read', { conversation_id: c.id, user_id: uid, last_read });
  return { ok: true };
});
route('get', 'conversations', (req, uid) => {
  const list = [...conversations.values()].filter((c) => c.a === uid || c.b === uid)
    .sort((x, y) => (y.updated_at > x.updated_at ? 1 : y.updated_at < x.updated_at ? -1 : y.id - x.id));
  return {
    conversations: list.map((c) => {
      const key = 'c' + c.id, last = lastOf(key), peer = peerOf(c, uid);
      return {
        id: c.id, peer: userDto(users.get(peer), uid), peer_last_read: lastRead(key, peer),
        last_message: last ? messageDto(last, uid) : null, unread: unreadIn(key, uid), updated_at: c.updated_at,
      };
    }),
  };
});
route('post', 'conversations', (req, uid) => {
  const peer = mustUser(req.body && req.body.user_id);
  if (peer.id === uid) throw E(400, 'Нельзя написать самому себе');
  let c = [...conversations.values()].find((x) => (x.a === uid && x.b === peer.id) || (x.b === uid && x.a === peer.id));
  if (!c) {
    c = { id: next('conversations'), a: uid, b: peer.id, created_at: now() };
    c.updated_at = c.created_at;
    conversations.set(c.id, c);
  }
  return { ok: true, conversation_id: c.id, peer: userDto(peer, uid) };
});
route('post', 'conversations/:id/delete', (req, uid) => {
  const c = mustConversation(req.params.id, uid);
  for (const m of chats.get('c' + c.id) || []) messages.delete(m.id);
  chats.delete('c' + c.id);
  return { ok: true };
});
route('get', 'sync', (req, uid) => {
  const since = int(req.query.since) || 0, keys = readableKeys(uid, true), all = readableKeys(uid, false);
  const out = [];
  let last = 0;
  for (const m of messages.values()) { // a Map keeps insertion order = id order
    const key = chatOf(m);
    if (!all.has(key)) continue;
    last = m.id;
    if (m.id > since && keys.has(key) && out.length < 100) out.push(messageDto(m, uid));
  }
  const missed_calls = (missed.get(uid) || []).map((id) => ({ id }));
  missed.delete(uid);
  return { messages: out, last_message_id: last, missed_calls };
});

// --- uploads ---
route('get', 'limits', () => LIMITS);
route('post', 'upload', (req) => {
  const f = req.file;
  if (!f) throw E(400, 'Файл не получен');
  if (overLimit(f.mimetype, f.size)) { fs.rmSync(f.path, { force: true }); throw E(413, 'Файл слишком большой'); }
  return uploadResponse(addFile(f.path, f.originalname, f.mimetype, f.size, req.body && req.body.duration_ms));
}, takeFile);
route('post', 'uploads', (req, uid) => {
  const b = req.body || {}, size = Number(b.size);
  if (!Number.isInteger(size) || size < 0) throw E(400, 'Неверный размер файла');
  const mime = str(b.mime) || 'application/octet-stream';
  if (overLimit(mime, size)) throw E(413, 'Файл слишком большой');
  const chunk_size = Math.floor(CHUNK_MB * MB);
  const up = { id: String(next('uploads')), uid, name: str(b.name) || 'file', size, mime, chunk_size, chunks: Math.ceil(size / chunk_size), parts: new Map() };
  uploads.set(up.id, up);
  return { upload_id: up.id, chunk_size, chunks: up.chunks };
});
function mustUpload(id, uid) {
  const up = uploads.get(id);
  if (!up || up.uid !== uid) throw E(404, 'Загрузка не найдена');
  return up;
}
route('put', 'uploads/:id/:index', (req, uid) => {
  const up = mustUpload(req.params.id, uid), i = int(req.params.index);
  if (!Number.isInteger(i) || i < 0 || (up.size > 0 && i >= up.chunks)) throw E(400, 'Неверный номер куска');
  const data = Buffer.isBuffer(req.body) ? req.body : Buffer.alloc(0);
  fs.writeFileSync(path.join(DIR, 'u' + up.id + '_' + i), data);
  up.parts.set(i, data.length);
  return { ok: true };
}, express.raw({ type: () => true, limit: Math.floor(CHUNK_MB * MB) + 1024 }));
route('post', 'uploads/:id/complete', (req, uid) => {
  const up = mustUpload(req.params.id, uid);
  const n = up.size > 0 ? up.chunks : up.parts.size; // size 0 at the start: not known, as many chunks as came
  let total = 0, complete = true;
  for (let i = 0; i < n; i++) if (up.parts.has(i)) total += up.parts.get(i); else complete = false;
  if (!complete || (up.size > 0 && total !== up.size)) { dropUpload(up.id); throw E(400, 'Загрузка не завершена'); }
  if (overLimit(up.mime, total)) { dropUpload(up.id); throw E(413, 'Файл слишком большой'); }
  const tmp = path.join(DIR, 'a' + up.id);
  fs.writeFileSync(tmp, Buffer.alloc(0));
  for (let i = 0; i < n; i++) fs.appendFileSync(tmp, fs.readFileSync(path.join(DIR, 'u' + up.id + '_' + i)));
  dropUpload(up.id);
  return uploadResponse(addFile(tmp, up.name, up.mime, total, req.body && req.body.duration_ms));
});
app.get('/files/:id/:name', (req, res) => {
  const f = files.get(int(req.params.id));
  if (!f || req.params.name !== f.name) return res.status(404).json({ ok: false, error: 'Файл не найден' });
  res.set('Content-Type', f.mime);
  res.sendFile(f.file);
});

// --- calls ---
route('get', 'turn', (req, uid) => {
  const username = `${Math.floor(Date.now() / 1000) + 86400}:${uid}`;
  const credential = crypto.createHmac('sha1', TURN_SECRET).update(username).digest('base64');
  return { ice_servers: [{ urls: ['stun:127.0.0.1:3478'] }, { urls: ['turn:127.0.0.1:3478?transport=udp'], username, credential }] };
});
route('get', 'calls/:id/offer', (req, uid) => {
  const call = mustCall(req.params.id, uid);
  return { call_id: call.id, call_type: call.call_type, from_user: userDto(users.get(call.caller), uid), sdp: call.sdp };
});
route('get', 'calls/:id/status', (req, uid) => {
  const call = mustCall(req.params.id, uid);
  return { call_id: call.id, status: call.status };
});

// --- app update ---
route('get', 'app/version', () => apkInfo);
app.get('/app/:name', (req, res) => {
  if (!APK || req.params.name !== path.basename(APK) || !fs.existsSync(APK)) return res.status(404).json({ ok: false, error: 'Файл не найден' });
  res.set('Content-Type', 'application/vnd.android.package-archive');
  res.sendFile(path.resolve(APK));
});

app.use((req, res) => res.status(404).json({ ok: false, error: 'Не найдено' }));
app.use((e, req, res, next) => { // body parser errors and the like
  if (e.status === 413 || e.type === 'entity.too.large') return res.status(413).json({ ok: false, error: 'Файл слишком большой' });
  if (e.status && e.status < 500) return res.status(e.status).json({ ok: false, error: 'Неверный запрос' });
  sendErr(res, e);
});

// ---------- Socket.IO ----------
const server = http.createServer(app);
const io = new Server(server);
io.use((socket, next) => {
  const sid = parseCookies(socket.handshake.headers.cookie).sid;
  const uid = sessions.get(sid);
  if (!uid) return next(new Error('unauthorized'));
  socket.data.uid = uid;
  socket.data.sid = sid;
  next();
});
// on(socket, 'event', (data, uid) => ackPayload)
function on(socket, name, fn) {
  socket.on(name, (...args) => {
    const ack = typeof args[args.length - 1] === 'function' ? args.pop() : null;
    let reply;
    try {
      if (!sessions.has(socket.data.sid)) throw E(401, 'Нужно войти');
      reply = { ok: true, ...(fn(args[0] && typeof args[0] === 'object' ? args[0] : {}, socket.data.uid) || {}) };
    } catch (e) {
      if (!e.status) console.error(e);
      reply = { ok: false, error: e.status ? e.message : 'Ошибка сервера' };
    }
    if (ack) ack(reply);
  });
}
io.on('connection', (socket) => {
  const uid = socket.data.uid, u = users.get(uid);
  socket.join([toUser(uid), 'sid:' + socket.data.sid]);
  sockCount.set(uid, (sockCount.get(uid) || 0) + 1);
  if (sockCount.get(uid) === 1) io.emit('presence', { user_id: uid, online: true, last_seen: u.last_seen });
  socket.on('disconnect', () => {
    sockCount.set(uid, sockCount.get(uid) - 1);
    if (sockCount.get(uid) === 0) {
      u.last_seen = now();
      io.emit('presence', { user_id: uid, online: false, last_seen: u.last_seen });
    }
  });

  on(socket, 'typing', (d) => {
    let ids = [];
    if (int(d.section_id) > 0) {
      const s = mustSection(d.section_id);
      mustActive(s.community_id, uid);
      ids = activeIds(s.community_id);
    } else {
      const c = mustConversation(d.conversation_id, uid);
      ids = [c.a, c.b];
    }
    const rooms = ids.filter((id) => id !== uid).map(toUser);
    if (rooms.length) io.to(rooms).emit('typing', { section_id: int(d.section_id) || 0, conversation_id: int(d.conversation_id) || 0, user_id: uid, nickname: u.nickname });
  });
  on(socket, 'message:send', (d) => {
    const target = int(d.section_id) > 0 ? { section: mustSection(d.section_id) } : { conversation: mustConversation(d.conversation_id, uid) };
    return { message: messageDto(postMessage(target, uid, d), uid) };
  });
  on(socket, 'message:edit', (d) => {
    const m = mustMessage(d.message_id, uid);
    if (m.sender_id !== uid) throw E(403, 'Можно менять только свои сообщения');
    if (m.is_deleted) throw E(400, 'Сообщение удалено');
    if (!str(d.body).trim() && !m.attachments.length) throw E(400, 'Пустое сообщение');
    m.body = str(d.body);
    m.is_edited = true;
    emitUpdated(m);
  });
  on(socket, 'message:delete', (d) => {
    const m = mustMessage(d.message_id, uid);
    if (m.sender_id !== uid && !(m.section_id && RANK[active(m.community_id, uid).role] >= RANK.moderator)) throw E(403, 'Недостаточно прав');
    Object.assign(m, { is_deleted: true, body: '', attachments: [], is_pinned: false });
    emitUpdated(m);
  });
  on(socket, 'message:pin', (d) => {
    const m = mustMessage(d.message_id, uid);
    if (!m.section_id) throw E(400, 'Закреплять можно только в разделах');
    if (RANK[active(m.community_id, uid).role] < RANK.moderator) throw E(403, 'Недостаточно прав');
    if (m.is_deleted) throw E(400, 'Сообщение удалено');
    m.is_pinned = !!d.pinned;
    emitUpdated(m);
  });
  on(socket, 'message:react', (d) => {
    const m = mustMessage(d.message_id, uid), emoji = str(d.emoji).trim();
    if (!emoji) throw E(400, 'Не указана реакция');
    if (m.is_deleted) throw E(400, 'Сообщение удалено');
    if (!m.reactions.has(emoji)) m.reactions.set(emoji, new Set());
    const set = m.reactions.get(emoji);
    if (set.has(uid)) set.delete(uid); else set.add(uid);
    if (!set.size) m.reactions.delete(emoji);
    emitUpdated(m);
  });

  on(socket, 'call:offer', (d) => {
    const callee = mustUser(d.to_user_id);
    if (callee.id === uid) throw E(400, 'Нельзя позвонить самому себе');
    const sdp = sdpOf(d);
    const call = { id: next('calls'), caller: uid, callee: callee.id, call_type: d.call_type === 'video' ? 'video' : 'audio', sdp, status: 'ringing', created_at: now() };
    calls.set(call.id, call);
    call.timer = setTimeout(() => { if (call.status === 'ringing') missCall(call); }, RING_SECONDS * 1000);
    io.to(toUser(callee.id)).emit('call:incoming', { call_id: call.id, call_type: call.call_type, from_user: userDto(u, callee.id), sdp });
    return { call_id: call.id };
  });
  on(socket, 'call:answer', (d) => {
    const call = mustCall(d.call_id, uid);
    if (call.callee !== uid) throw E(403, 'Нет доступа');
    if (call.status !== 'ringing') throw E(400, 'Звонок уже завершён');
    clearTimeout(call.timer);
    call.status = 'active';
    call.answer = sdpOf(d);
    io.to(toUser(call.caller)).emit('call:answer', { call_id: call.id, sdp: call.answer });
  });
  on(socket, 'call:ice', (d) => {
    const call = mustCall(d.call_id, uid);
    io.to(toUser(otherParty(call, uid))).emit('call:ice', { call_id: call.id, candidate: d.candidate || {} });
  });
  on(socket, 'call:decline', (d) => {
    const call = mustCall(d.call_id, uid);
    if (call.callee !== uid) throw E(403, 'Нет доступа');
    if (call.status !== 'ringing') throw E(400, 'Звонок уже завершён');
    declineCall(call);
  });
  on(socket, 'call:hangup', (d) => {
    const call = mustCall(d.call_id, uid);
    if (call.status === 'ringing') {
      if (call.caller === uid) missCall(call); else declineCall(call);
    } else if (call.status === 'active') {
      finishCall(call, 'ended');
      io.to(toUser(otherParty(call, uid))).emit('call:ended', { call_id: call.id, reason: 'hangup' });
    }
  });
});

server.listen(PORT, '127.0.0.1', () => console.log(`listening on ${server.address().port}`));
