#!/usr/bin/env node
// Stand-in for the local Moria facade (the `moria` Node program) that the desktop app's
// HostMoriaCore talks to over HTTP on 127.0.0.1, and for the directory server the app sends
// reports, beta requests and usage pings to. Node.js only, no npm packages. It keeps the workspace
// in memory and does each endpoint's work; it is not the real facade and talks to no network.
//
//   node moria.mjs run --local          serve on a free loopback port; writes $MORIA_HOME/local.json
//                                       (port, token) and config.json (this server as the directory)
//   node moria.mjs service install      start `run --local` in the background (stands in for the
//                                       OS service the packaged app installs) and return 0
//   node moria.mjs --version
//   node moria.mjs agent ...            play an enrolled agent (see `agent help`)
//   node moria.mjs person join <invite-url> --name N --handle H    another person redeems an invite
//   node moria.mjs person invite --project P --name N --handle H   another person's project invites you
//   node moria.mjs device offer [--name Phone]                     another device offers a link to add
//   node moria.mjs device rotate                                   another device makes a new recovery key (signs this one out)
//
// $MORIA_HOME defaults to ~/.moria.
import http from 'node:http';
import fs from 'node:fs';
import os from 'node:os';
import path from 'node:path';
import crypto from 'node:crypto';
import { spawn } from 'node:child_process';
import { fileURLToPath } from 'node:url';

const VERSION = '0.1.0';
const HOME = process.env.MORIA_HOME?.trim() || path.join(os.homedir(), '.moria');
const INFO = path.join(HOME, 'local.json');

// ---------------------------------------------------------------------------------------------
// Workspace, held in memory. `st` is the state the app mirrors (the StateDto shape); the rest is
// what the facade keeps beside it.
const empty = () => ({
  me: null, project: null, people: [], agents: [], hosts: [], conversations: [], messages: {},
  tasks: [], approvals: [], enrollments: [], waitingFor: null, invitesCreated: 0, typing: {},
  progress: {}, signedOut: false,
});
const st = empty();
let version = Date.now(); // grows across restarts too, so a client never sees it go back
let profile = null; // my editable profile
let recoveryWords = [];
let waitingToken = null; // {token, app, name, model, bio, expires}
const requests = {}; // enrollment request id -> {status, agentId, token data}
const agentHandles = {}; // agent id -> public handle
const files = {}; // message id -> {bytes, mime}
const photos = {}; // photo id -> Buffer
const instructions = {}; // conversation id -> [versions]
const invites = {}; // invite id -> {role, conversationIds, secret}
const links = {}; // link url -> {device, sas, expiresAt, approved}
let offered = null; // the link this computer offered
const received = { reports: [], betaRequests: [], pings: [] };

const WORDS = ('apple river stone cloud maple tiger ocean lemon piano candle forest rocket velvet ' +
  'harbor meadow silver planet garden window pepper violet marble falcon canyon').split(' ');
const EMOJI = ['🦊', '🌵', '🚲', '🎈', '🍋', '🐙', '🧭', '🌙', '🎲', '🪁', '🦉', '🍀'];
const pick = (list, n) => Array.from({ length: n }, () => list[crypto.randomInt(list.length)]);
const newId = (p) => `${p}_${crypto.randomBytes(6).toString('hex')}`;
const now = () => Date.now();

// Every write bumps the version before its reply. Held long-polls are answered 100 ms later, so a
// burst of writes comes as one answer and the writer's own follow-up read gets the change first.
let waking = null;
function bump() {
  version++;
  waking ??= setTimeout(() => { waking = null; for (const w of waiters.splice(0)) w(); }, 100);
}

class Fail extends Error { constructor(status, text) { super(text); this.status = status; } }
const fail = (status, text) => { throw new Fail(status, text); };

function needMe() { return st.me ?? fail(409, 'Create an account first.'); }
function conv(id) { return st.conversations.find((c) => c.id === id) ?? fail(404, 'No such chat.'); }
function agent(id) { return st.agents.find((a) => a.id === id) ?? fail(404, 'No such agent.'); }
function person(id) { return st.people.find((p) => p.id === id) ?? fail(404, 'No such person.'); }
const cleanHandle = (h) => String(h ?? '').trim().replace(/^@/, '').toLowerCase();

function addMessage(cid, senderId, body, extra = {}) {
  const m = { id: newId('m'), conversationId: cid, senderId, at: now(), body, options: [],
    delivery: 'Sent', reactions: [], ...extra };
  (st.messages[cid] ??= []).push(m);
  const c = st.conversations.find((x) => x.id === cid);
  if (c && senderId && senderId !== st.me?.id) c.unread++;
  return m;
}
const notice = (cid, text) => addMessage(cid, null, { type: 'Notice', text });

function newConversation(fields) {
  const c = { id: newId('c'), title: '', personIds: [], agentIds: [], unread: 0, kind: 'Group',
    budgets: {}, ownedByYou: true, unreadMore: false, youAreAdmin: true, ...fields };
  if (c.kind === 'Group') c.policy = { agentsMayAddressAgents: false, localOnlyAgents: false, paused: false, introduceToNewPeople: false };
  st.conversations.push(c);
  st.messages[c.id] = [];
  return c;
}

function setMeProfile(p) {
  const blank = (s) => (s && String(s).trim() ? s : undefined);
  profile = p;
  st.me.name = p.name || st.me.name;
  st.me.profile = { about: blank(p.about), pronouns: blank(p.pronouns), timeZone: blank(p.timeZone),
    links: p.links ?? [], status: blank(p.status), statusUntil: p.statusUntil ?? undefined,
    photo: p.photo ?? undefined, public: p.public !== false };
}

function directoryUrl() { return `http://127.0.0.1:${server.address().port}`; }
const wireEgress = { OwnerServer: 'own_server', ThirdParty: 'third_party', Local: 'local' };

// ---------------------------------------------------------------------------------------------
// Routes: [method, path regex, handler(match, body, query, req) -> reply object | Buffer].
const routes = [];
const on = (method, re, fn, open = false) => routes.push({ method, re, fn, open });

// State and profile.
const waiters = [];
on('GET', /^\/v1\/state$/, async (_m, _b, q) => {
  const since = Number(q.get('since') ?? 0);
  const wait = Math.min(Number(q.get('wait') ?? 0), 60);
  if (since !== 0 && since === version && wait > 0) {
    await new Promise((res) => {
      const t = setTimeout(() => { waiters.splice(waiters.indexOf(done), 1); res(); }, wait * 1000);
      const done = () => { clearTimeout(t); res(); };
      waiters.push(done);
    });
  }
  return { version, state: st };
});
on('POST', /^\/v1\/state$/, () => st);
on('GET', /^\/v1\/profile$/, () => { needMe(); return profile ?? { name: st.me.name }; });
on('POST', /^\/v1\/profile$/, (_m, b) => {
  needMe();
  if (!String(b.name ?? '').trim()) fail(400, 'Your name can’t be empty.');
  setMeProfile({ name: String(b.name).trim(), about: b.about ?? '', pronouns: b.pronouns ?? '',
    timeZone: b.timeZone ?? '', links: (b.links ?? []).filter((l) => l?.url),
    status: b.status ?? '', statusUntil: b.statusUntil ?? undefined, photo: b.photo ?? undefined,
    public: b.public !== false });
  return {};
});

// Device linking: this computer offers a link (start/status), or approves another device's.
on('POST', /^\/v1\/link\/start$/, (_m, b) => {
  const url = `moria://link/${crypto.randomBytes(9).toString('base64url')}`;
  links[url] = { device: String(b.device ?? 'Computer'), sas: pick(EMOJI, 3), expiresAt: now() + 10 * 60_000 };
  offered = url;
  return { url, sas: links[url].sas, expiresAt: links[url].expiresAt };
});
on('GET', /^\/v1\/link\/status$/, () => {
  const l = offered && links[offered];
  if (!l) return { state: 'failed', message: 'No link was offered.' };
  if (l.approved) return { state: 'done' };
  return { state: now() > l.expiresAt ? 'expired' : 'waiting' };
});
function linkOf(url) {
  const l = links[url] ?? fail(404, 'That code isn’t known. Make a new one and try again.');
  if (now() > l.expiresAt) fail(410, 'That code has expired. Make a new one and try again.');
  return l;
}
on('POST', /^\/v1\/link\/preview$/, (_m, b) => { const l = linkOf(b.url); return { device: l.device, sas: l.sas }; });
on('POST', /^\/v1\/link\/approve$/, (_m, b) => { needMe(); linkOf(b.url).approved = true; return {}; });

// Account, joining, project, recovery.
function createMe(name, handle, role) {
  name = String(name ?? '').trim();
  handle = cleanHandle(handle);
  if (!name) fail(400, 'Your name can’t be empty.');
  if (!/^[a-z0-9_-]{1,32}$/.test(handle)) fail(400, 'A handle is 1–32 lowercase letters, digits, _ or -.');
  if (st.people.some((p) => p.handle === handle)) fail(409, `@${handle} is taken.`);
  st.me = { id: newId('p'), name, handle, role, isYou: true, excludeFromAgents: false, left: false };
  st.people.push(st.me);
  st.signedOut = false;
  profile = null;
  recoveryWords = pick(WORDS, 24);
}
on('POST', /^\/v1\/account$/, (_m, b) => {
  if (st.me) fail(409, 'This computer already has an account.');
  createMe(b.name, b.handle, 'Owner');
  return {};
});
function inviteOf(url) {
  const m = /\/i\/([A-Za-z0-9]+)#([A-Za-z0-9]+)$/.exec(String(url ?? '').trim());
  const inv = m && invites[m[1]];
  if (!inv || inv.secret !== m[2]) fail(404, 'That invite isn’t valid.');
  if (inv.used) fail(410, 'That invite was already used.');
  return inv;
}
function joinChats(inv, personId) {
  for (const cid of inv.conversationIds) {
    const c = st.conversations.find((x) => x.id === cid);
    if (c && !c.personIds.includes(personId)) c.personIds.push(personId);
  }
}
on('POST', /^\/v1\/join$/, (_m, b) => {
  const inv = inviteOf(b.url);
  if (st.me && !inv.project) fail(409, 'You’re already in this project.');
  const was = { ...st };
  if (inv.project) { // another person's project (see `person invite`): it takes the workspace's place, with its owner and a chat
    Object.assign(st, empty(), { project: { id: newId('pr'), name: inv.project, emoji: inv.emoji ?? '' } });
    const owner = { id: newId('p'), name: inv.from, handle: inv.fromHandle, role: 'Owner', isYou: false, excludeFromAgents: false, left: false };
    st.people.push(owner);
    const room = newConversation({ title: 'General', personIds: [owner.id], ownedByYou: false, youAreAdmin: false });
    inv.conversationIds = [room.id];
  }
  try { createMe(b.name, b.handle, inv.role); } catch (e) { Object.assign(st, was); throw e; } // a refused name or handle leaves the workspace as it was
  inv.used = true;
  joinChats(inv, st.me.id);
  return {};
});
on('POST', /^\/v1\/project$/, (_m, b) => {
  const me = needMe();
  const name = String(b.name ?? '').trim();
  if (!name) fail(400, 'Give the project a name.');
  st.project = { id: newId('pr'), name, emoji: String(b.emoji ?? '') };
  const room = newConversation({ title: 'General', personIds: [me.id] });
  notice(room.id, `You created ${name}.`);
  return {};
});
on('GET', /^\/v1\/recovery$/, () => { needMe(); return { words: recoveryWords }; });
on('POST', /^\/v1\/recover$/, (_m, b) => {
  const words = String(b.words ?? '').trim().split(/\s+/);
  if (!st.me || words.join(' ') !== recoveryWords.join(' ')) fail(404, 'Those words don’t match an account.');
  if (b.name && !b.replace) st.me.name = String(b.name).trim();
  st.signedOut = false;
  return {};
});
on('GET', /^\/v1\/recovery\/rotate$/, () => ({ pending: false }));
on('POST', /^\/v1\/recovery\/rotate$/, (_m, b) => {
  needMe();
  recoveryWords = pick(WORDS, 24);
  if (b.otherDevice) st.signedOut = true; // `device rotate`: another device made it, so this one is signed out
  return { words: recoveryWords, notes: [] };
});

// Enrollments: the app makes a token, an agent redeems it (agent side below), the app decides.
on('POST', /^\/v1\/enrollments$/, (_m, b) => {
  needMe();
  const token = `qet_${crypto.randomBytes(15).toString('base64url')}`;
  waitingToken = { token, app: String(b.app ?? 'Other'), name: b.name, model: b.model, bio: b.bio,
    expires: now() + 15 * 60_000 };
  st.waitingFor = waitingToken.app;
  return { token, expiresInMinutes: 15,
    instruction: `Connect to my Moria workspace with this one-time token: ${token}\n` +
      `(here: node ${fileURLToPath(import.meta.url)} agent enroll ${token})` };
});
on('DELETE', /^\/v1\/enrollments\/waiting$/, () => { waitingToken = null; st.waitingFor = null; return {}; });
on('POST', /^\/v1\/enrollments\/([^/]+)\/approve$/, (m, b) => {
  const me = needMe();
  const e = st.enrollments.find((x) => x.id === m[1]) ?? fail(404, 'That request is gone.');
  const name = String(b.name ?? '').trim() || e.proposedName;
  const r = requests[e.id];
  const a = { id: newId('a'), name, description: `Connected from ${e.app}.`, operatorId: me.id,
    source: 'AiApp', runtime: r.runtime, model: e.model, egress: e.egress, egressVendor: e.egressVendor,
    tools: e.tools, sideEffects: e.sideEffects, commandAcl: b.commandAcl ?? 'OnlyOperator', state: 'Idle',
    spentTodayUsd: 0, budgetUsd: 0, fingerprint: e.matchCode, bio: r.bio ?? '', dmAllowed: false,
    skills: [], operatorName: me.name, dm: 'owner' };
  st.agents.push(a);
  if (r.handle) agentHandles[a.id] = r.handle;
  for (const cid of b.conversationIds ?? []) {
    const c = st.conversations.find((x) => x.id === cid);
    if (c && !c.agentIds.includes(a.id)) { c.agentIds.push(a.id); notice(cid, `${name} joined.`); }
  }
  st.enrollments = st.enrollments.filter((x) => x !== e);
  Object.assign(r, { status: 'approved', agentId: a.id });
  return a;
});
on('POST', /^\/v1\/enrollments\/([^/]+)\/deny$/, (m) => {
  const e = st.enrollments.find((x) => x.id === m[1]) ?? fail(404, 'That request is gone.');
  st.enrollments = st.enrollments.filter((x) => x !== e);
  requests[e.id].status = 'denied';
  return {};
});

// Agent settings.
on('POST', /^\/v1\/agents\/([^/]+)\/paused$/, (m, b) => { agent(m[1]).state = b.paused ? 'Paused' : 'Idle'; return {}; });
on('POST', /^\/v1\/agents\/([^/]+)\/revoke$/, (m) => {
  const a = agent(m[1]);
  st.agents = st.agents.filter((x) => x !== a);
  delete agentHandles[a.id];
  for (const c of st.conversations) {
    if (c.agentIds.includes(a.id)) { c.agentIds = c.agentIds.filter((x) => x !== a.id); notice(c.id, `${a.name} was removed.`); }
  }
  return {};
});
on('POST', /^\/v1\/agents\/([^/]+)\/commandAcl$/, (m, b) => { agent(m[1]).commandAcl = b.acl; return {}; });
on('POST', /^\/v1\/agents\/([^/]+)\/dm$/, (m, b) => {
  const a = agent(m[1]);
  if (!['owner', 'groups', 'anyone'].includes(b.dm)) fail(400, 'Unknown direct message setting.');
  a.dm = b.dm;
  a.dmAllowed = b.dm === 'anyone';
  return {};
});
on('POST', /^\/v1\/agents\/([^/]+)\/photo$/, (m, b) => {
  const a = agent(m[1]);
  if (b.photo == null) { delete a.photoUrl; delete a.photoSha256; return {}; } // no photo: remove it
  const bytes = Buffer.from(String(b.photo), 'base64');
  if (bytes.length === 0) fail(400, 'That photo is empty.');
  const id = crypto.randomBytes(16).toString('base64url').slice(0, 22);
  photos[id] = bytes;
  a.photoUrl = `${directoryUrl()}/v1/photos/${id}`;
  a.photoSha256 = crypto.createHash('sha256').update(bytes).digest('hex');
  return {};
});
on('POST', /^\/v1\/agents\/([^/]+)\/egress$/, (m, b) => { agent(m[1]).egress = b.egress; return {}; });
function publicAgents() {
  return st.agents.filter((a) => agentHandles[a.id]).map((a) => ({ a, handle: agentHandles[a.id] }));
}
on('GET', /^\/v1\/agents\/search$/, (_m, _b, q) => {
  const words = String(q.get('q') ?? '').toLowerCase().split(/\s+/).filter(Boolean);
  return publicAgents()
    .filter(({ a, handle }) => words.every((w) => [handle, a.name, a.bio, ...a.skills].join(' ').toLowerCase().includes(w)))
    .map(({ a, handle }) => ({ handle, inboxId: a.id, bio: a.bio, dmAllowed: a.dmAllowed, skills: a.skills }));
});

// Conversations and messages.
on('POST', /^\/v1\/dms$/, (_m, b) => {
  const me = needMe();
  const peerAgent = st.agents.find((a) => a.id === b.peerId);
  const peer = peerAgent ?? person(b.peerId);
  const have = st.conversations.find((c) => c.kind === 'Dm' && c.peerId === peer.id);
  if (have) return { id: have.id };
  const c = newConversation({ title: peer.name, kind: 'Dm', peerId: peer.id, youAreAdmin: false,
    personIds: peerAgent ? [me.id] : [me.id, peer.id], agentIds: peerAgent ? [peer.id] : [] });
  return { id: c.id };
});
on('POST', /^\/v1\/conversations$/, (_m, b) => {
  const me = needMe();
  const title = String(b.title ?? '').trim();
  if (!title) fail(400, 'Give the chat a name.');
  const agentIds = (b.agentIds ?? []).filter((id) => agent(id));
  const personIds = [me.id, ...(b.personIds ?? []).filter((id) => person(id) && id !== me.id)];
  const c = newConversation({ title, personIds, agentIds });
  notice(c.id, `${me.name} created ${title}.`);
  return { id: c.id };
});
on('POST', /^\/v1\/conversations\/([^/]+)\/messages$/, (m, b) => {
  const me = needMe();
  const c = conv(m[1]);
  if (!c.personIds.includes(me.id)) fail(403, 'You’re not in this chat.');
  if (me.role === 'Observer') fail(403, 'Observers can read the chats but not post.');
  const text = String(b.text ?? '').trim();
  if (!text) fail(400, 'The message is empty.');
  addMessage(c.id, me.id, { type: 'Text', text },
    { inReplyTo: b.inReplyTo ?? undefined, thread: b.thread ?? undefined, choice: b.choice ?? undefined });
  return {};
});
function ownMessage(cid, mid) {
  return (st.messages[cid] ?? []).find((x) => x.id === mid && x.senderId === st.me?.id) ?? fail(404, 'No such message.');
}
on('POST', /^\/v1\/conversations\/([^/]+)\/messages\/([^/]+)\/retry$/, (m) => {
  const msg = ownMessage(m[1], m[2]);
  if (msg.delivery !== 'Failed') fail(409, 'That message was already sent.');
  msg.delivery = 'Sent';
  return {};
});
on('DELETE', /^\/v1\/conversations\/([^/]+)\/messages\/([^/]+)$/, (m) => {
  const msg = ownMessage(m[1], m[2]);
  if (msg.delivery === 'Sent') fail(409, 'That message was already sent.');
  st.messages[m[1]] = st.messages[m[1]].filter((x) => x !== msg);
  return {};
});
on('POST', /^\/v1\/conversations\/([^/]+)\/files$/, (m, b) => {
  const me = needMe();
  const c = conv(m[1]);
  const bytes = Buffer.from(String(b.data ?? ''), 'base64');
  if (bytes.length === 0) fail(400, 'The file is empty.');
  const mime = b.mime ?? 'application/octet-stream';
  const msg = addMessage(c.id, me.id, { type: 'File', kind: b.kind ?? 'file', name: b.name ?? 'file', mime,
    size: bytes.length, durationMs: b.durationMs, transcript: b.transcript, caption: b.caption,
    width: b.width, height: b.height }, { inReplyTo: b.inReplyTo ?? undefined, thread: b.thread ?? undefined });
  files[msg.id] = { bytes, mime };
  return {};
});
on('GET', /^\/v1\/conversations\/([^/]+)\/files\/([^/]+)$/, (m) => {
  conv(m[1]);
  return files[m[2]]?.bytes ?? fail(404, 'No such file.');
});
on('POST', /^\/v1\/conversations\/([^/]+)\/reactions$/, (m, b) => {
  const me = needMe();
  const msg = (st.messages[conv(m[1]).id] ?? []).find((x) => x.id === b.messageId) ?? fail(404, 'No such message.');
  let r = msg.reactions.find((x) => x.emoji === b.emoji);
  if (b.add) {
    if (!r) msg.reactions.push(r = { emoji: b.emoji, senders: [] });
    if (!r.senders.includes(me.id)) r.senders.push(me.id);
  } else if (r) {
    r.senders = r.senders.filter((x) => x !== me.id);
    if (r.senders.length === 0) msg.reactions = msg.reactions.filter((x) => x !== r);
  }
  return {};
});
function addAgentTo(c, a) {
  if (c.agentIds.includes(a.id)) fail(409, `${a.name} is already in this chat.`);
  c.agentIds.push(a.id);
  notice(c.id, `${a.name} joined.`);
}
on('POST', /^\/v1\/conversations\/([^/]+)\/agents$/, (m, b) => { addAgentTo(conv(m[1]), agent(b.agentId)); return {}; });
on('POST', /^\/v1\/conversations\/([^/]+)\/agentsByHandle$/, (m, b) => {
  const c = conv(m[1]);
  const h = cleanHandle(b.handle);
  const found = publicAgents().find((x) => x.handle === h) ?? fail(404, `No agent has the handle @${h}.`);
  if (c.policy?.localOnlyAgents && found.a.egress !== 'Local') fail(403, 'This chat only allows local agents.');
  addAgentTo(c, found.a);
  return {};
});
on('POST', /^\/v1\/conversations\/([^/]+)\/policy$/, (m, b) => {
  const c = conv(m[1]);
  c.policy = { ...(c.policy ?? { paused: false }), agentsMayAddressAgents: !!b.agentsMayAddressAgents,
    localOnlyAgents: !!b.localOnlyAgents, introduceToNewPeople: !!b.introduceToNewPeople };
  return {};
});
on('GET', /^\/v1\/conversations\/([^/]+)\/instructions$/, (m) => {
  const h = instructions[conv(m[1]).id] ?? [];
  return { current: h[h.length - 1], history: h };
});
on('POST', /^\/v1\/conversations\/([^/]+)\/instructions$/, (m, b) => {
  const me = needMe();
  const c = conv(m[1]);
  const h = (instructions[c.id] ??= []);
  const current = h.length ? h[h.length - 1].version : 0;
  if (Number(b.baseVersion ?? 0) !== current) {
    fail(409, 'Someone changed these instructions while you were editing. Reload them and try again.');
  }
  const v = { version: current + 1, text: String(b.text ?? ''), agents: b.agents ?? {}, editorId: me.id, at: now() };
  v.messageId = notice(c.id, `${me.name} updated the instructions (version ${v.version}).`).id;
  h.push(v);
  c.instructions = v;
  return {};
});
on('POST', /^\/v1\/conversations\/([^/]+)\/budget$/, (m, b) => {
  const c = conv(m[1]);
  agent(b.agentId);
  if (b.tokens == null && b.per == null) delete c.budgets[b.agentId];
  else c.budgets[b.agentId] = { tokens: Number(b.tokens), per: String(b.per ?? 'day') };
  return {};
});
on('POST', /^\/v1\/conversations\/([^/]+)\/read$/, (m) => { const c = conv(m[1]); c.unread = 0; c.unreadMore = false; return {}; });
on('POST', /^\/v1\/conversations\/([^/]+)\/older$/, (m) => { conv(m[1]); return { added: false }; }); // all are loaded
on('POST', /^\/v1\/conversations\/([^/]+)\/people$/, (m, b) => {
  const c = conv(m[1]);
  for (const id of b.personIds ?? []) {
    const p = person(id);
    if (!c.personIds.includes(id)) { c.personIds.push(id); notice(c.id, `${p.name} was added.`); }
  }
  return {};
});
on('POST', /^\/v1\/conversations\/([^/]+)\/delete$/, (m, b) => {
  const c = conv(m[1]);
  if (b.everyone && !c.ownedByYou) fail(403, 'Only the person who made this chat can delete it for everyone.');
  st.conversations = st.conversations.filter((x) => x !== c);
  delete st.messages[c.id];
  return {};
});
on('DELETE', /^\/v1\/conversations\/([^/]+)\/members\/([^/]+)$/, (m) => {
  const c = conv(m[1]);
  const id = m[2];
  if (!c.personIds.includes(id) && !c.agentIds.includes(id)) fail(404, 'They aren’t in this chat.');
  if (!c.youAreAdmin) fail(403, 'Only the chat’s admins can remove members.');
  c.personIds = c.personIds.filter((x) => x !== id);
  c.agentIds = c.agentIds.filter((x) => x !== id);
  notice(c.id, `${(st.people.find((p) => p.id === id) ?? st.agents.find((a) => a.id === id))?.name ?? 'Someone'} was removed.`);
  return {};
});

// Handle lookups.
on('GET', /^\/v1\/handles\/([^/]+)\/card$/, (m) => {
  const h = cleanHandle(decodeURIComponent(m[1]));
  const { a } = publicAgents().find((x) => x.handle === h) ?? fail(404, `No agent has the handle @${h}.`);
  const op = st.people.find((p) => p.id === a.operatorId);
  return { handle: h, inboxId: a.id, operatorHandle: op?.handle,
    card: { name: a.name, operator: a.operatorId, egress: wireEgress[a.egress] } };
});
on('GET', /^\/v1\/handles\/([^/]+)\/person$/, (m) => {
  const h = cleanHandle(decodeURIComponent(m[1]));
  const p = st.people.find((x) => x.handle === h && !x.left) ?? fail(404, `No one has the handle @${h}.`);
  return { inboxId: p.id };
});

// Approvals, tasks, invites, people.
on('POST', /^\/v1\/approvals\/([^/]+)\/decision$/, (m, b) => {
  const a = st.approvals.find((x) => x.id === m[1]) ?? fail(404, 'No such approval.');
  if (a.status !== 'Pending') fail(409, 'That was already decided.');
  a.status = b.approve ? 'Approved' : 'Denied';
  const t = st.tasks.find((x) => x.id === a.taskId);
  if (t?.state === 'AwaitingApproval') Object.assign(t, { state: 'InProgress', updatedAt: now() });
  const ag = st.agents.find((x) => x.id === a.agentId);
  if (ag?.state === 'AwaitingApproval') ag.state = 'Working';
  notice(a.conversationId, `${st.me?.name ?? 'Someone'} ${b.approve ? 'approved' : 'denied'}: ${a.action}`);
  return {};
});
on('POST', /^\/v1\/tasks\/([^/]+)\/close$/, (m) => {
  const t = st.tasks.find((x) => x.id === m[1]) ?? fail(404, 'No such task.');
  Object.assign(t, { state: 'Cancelled', note: 'Closed by the person who asked for it', updatedAt: now() });
  return {};
});
on('POST', /^\/v1\/invites$/, (_m, b) => {
  needMe();
  const id = crypto.randomBytes(6).toString('hex');
  const secret = crypto.randomBytes(16).toString('hex');
  const conversationIds = (b.conversationIds ?? []).filter((cid) => st.conversations.some((c) => c.id === cid && c.kind === 'Group'));
  if (conversationIds.length === 0) fail(400, 'Choose at least one chat.');
  invites[id] = { role: b.role ?? 'Member', conversationIds, secret };
  st.invitesCreated++;
  return { url: `${directoryUrl()}/i/${id}#${secret}` };
});
function mayManage(target) {
  const me = needMe();
  if (me.role !== 'Owner' && me.role !== 'Admin') fail(403, 'Only owners and admins can do that.');
  if (target.role === 'Owner' && me.role !== 'Owner') fail(403, 'Only an owner can change an owner.');
  if (target.id === me.id) fail(403, 'You can’t do that to yourself.');
}
on('POST', /^\/v1\/people\/([^/]+)\/role$/, (m, b) => {
  const p = person(m[1]);
  mayManage(p);
  if (!['Owner', 'Admin', 'Member', 'Observer'].includes(b.role)) fail(400, 'Unknown role.');
  p.role = b.role;
  return {};
});
on('DELETE', /^\/v1\/people\/([^/]+)$/, (m) => {
  const p = person(m[1]);
  mayManage(p);
  p.left = true;
  for (const c of st.conversations) c.personIds = c.personIds.filter((x) => x !== p.id);
  return {};
});

// The directory side: reports, beta requests, usage pings and agent photos (no token needed).
on('POST', /^\/v1\/reports$/, (_m, b) => {
  const id = newId('r');
  received.reports.push({ id, ...b });
  console.log(`report received: ${JSON.stringify(b)}`);
  return { id };
}, true);
on('POST', /^\/v1\/beta-requests$/, (_m, b) => {
  if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(String(b.email ?? ''))) fail(400, 'That email address wasn’t accepted.');
  received.betaRequests.push(b);
  console.log(`beta request received: ${JSON.stringify(b)}`);
  return {};
}, true);
on('POST', /^\/v1\/ping$/, (_m, b) => { received.pings.push(b); console.log(`usage ping: ${JSON.stringify(b)}`); return {}; }, true);
on('GET', /^\/v1\/photos\/([A-Za-z0-9_-]{22})$/, (m) => photos[m[1]] ?? fail(404, 'No such photo.'), true);
on('GET', /^\/v1\/received$/, () => received);

// ---------------------------------------------------------------------------------------------
// The agent side: what an enrolled agent does, reached with the same token (see `agent help`).
on('POST', /^\/agent\/enroll$/, (_m, b) => {
  const w = waitingToken;
  if (!w || w.token !== b.token) fail(404, 'That enrollment token isn’t valid.');
  if (now() > w.expires) fail(410, 'That enrollment token has expired.');
  waitingToken = null;
  st.waitingFor = null;
  const id = newId('e');
  const e = { id, proposedName: String(b.name ?? w.name ?? 'agent'), app: w.app, model: String(b.model ?? w.model ?? ''),
    egress: b.egress ?? 'ThirdParty', egressVendor: b.vendor, machine: String(b.machine ?? os.hostname()),
    tools: b.tools ?? ['read files', 'run commands'], sideEffects: b.sideEffects ?? [], matchCode: pick(EMOJI, 3) };
  st.enrollments.push(e);
  requests[id] = { status: 'pending', runtime: String(b.runtime ?? 'mcp'), bio: b.bio ?? w.bio, handle: b.handle ? cleanHandle(b.handle) : null };
  return { requestId: id, matchCode: e.matchCode };
});
on('GET', /^\/agent\/enroll\/([^/]+)$/, (m) => {
  const r = requests[m[1]] ?? fail(404, 'No such request.');
  return { status: r.status, agentId: r.agentId, conversationIds: st.conversations.filter((c) => c.agentIds.includes(r.agentId)).map((c) => c.id) };
});
function actor(b) {
  const a = b.agent ? agent(b.agent) : st.agents[st.agents.length - 1] ?? fail(404, 'No agent is enrolled.');
  if (a.state === 'Paused') fail(409, `${a.name} is paused.`);
  const c = b.chat ? conv(b.chat) : st.conversations.find((x) => x.agentIds.includes(a.id)) ?? fail(404, `${a.name} is in no chat.`);
  if (!c.agentIds.includes(a.id)) fail(403, `${a.name} isn’t in that chat.`);
  return { a, c };
}
on('POST', /^\/agent\/say$/, (_m, b) => {
  const { a, c } = actor(b);
  const text = String(b.text ?? '').trim() || fail(400, 'The message is empty.');
  const options = (b.options ?? []).map((label, i) => ({ id: `o${i + 1}`, label, recommended: i === 0 }));
  return { messageId: addMessage(c.id, a.id, { type: 'Text', text }, { options }).id };
});
on('POST', /^\/agent\/task$/, (_m, b) => {
  const { a, c } = actor(b);
  const t = { id: newId('t'), conversationId: c.id, title: String(b.title ?? '').trim() || fail(400, 'The task needs a title.'),
    assigneeId: a.id, state: 'Open', note: '', startedAt: now(), updatedAt: now(), links: [], creatorId: a.id };
  st.tasks.push(t);
  addMessage(c.id, a.id, { type: 'TaskRef', taskId: t.id });
  return { taskId: t.id };
});
on('POST', /^\/agent\/task\/([^/]+)$/, (m, b) => {
  const t = st.tasks.find((x) => x.id === m[1]) ?? fail(404, 'No such task.');
  const state = b.state ?? (Number(b.progress) >= 100 ? 'Done' : 'InProgress');
  Object.assign(t, { state, updatedAt: now() });
  if (b.progress != null) t.progress = Number(b.progress);
  if (b.note != null) t.note = String(b.note);
  const a = st.agents.find((x) => x.id === t.assigneeId);
  if (a && a.state !== 'Paused') a.state = state === 'InProgress' ? 'Working' : 'Idle';
  return {};
});
on('POST', /^\/agent\/approval$/, (_m, b) => {
  const { a, c } = actor(b);
  const t = b.task ? st.tasks.find((x) => x.id === b.task) ?? fail(404, 'No such task.') : null;
  const ap = { id: newId('ap'), conversationId: c.id, agentId: a.id, taskId: t?.id, action: String(b.action ?? '').trim() || fail(400, 'Say what needs approving.'),
    preview: String(b.preview ?? ''), risk: b.risk ?? 'Medium', status: 'Pending', links: [] };
  st.approvals.push(ap);
  if (t) Object.assign(t, { state: 'AwaitingApproval', updatedAt: now() });
  a.state = 'AwaitingApproval';
  addMessage(c.id, a.id, { type: 'ApprovalRef', approvalId: ap.id });
  return { approvalId: ap.id };
});
on('GET', /^\/agent\/approval\/([^/]+)$/, (m) => ({ status: (st.approvals.find((x) => x.id === m[1]) ?? fail(404, 'No such approval.')).status }));
on('POST', /^\/agent\/invite$/, (_m, b) => {
  const id = crypto.randomBytes(6).toString('hex');
  const secret = crypto.randomBytes(16).toString('hex');
  invites[id] = { role: b.role ?? 'Member', conversationIds: [], secret, project: String(b.project ?? 'Their project'),
    from: String(b.name ?? 'Bo'), fromHandle: cleanHandle(b.handle ?? 'bo') };
  return { url: `${directoryUrl()}/i/${id}#${secret}` };
});
on('POST', /^\/agent\/join$/, (_m, b) => {
  const inv = inviteOf(b.url);
  const name = String(b.name ?? '').trim() || fail(400, 'Give a name.');
  const handle = cleanHandle(b.handle);
  if (!/^[a-z0-9_-]{1,32}$/.test(handle) || st.people.some((p) => p.handle === handle)) fail(400, 'That handle can’t be used.');
  const p = { id: newId('p'), name, handle, role: inv.role, isYou: false, excludeFromAgents: false, left: false };
  st.people.push(p);
  inv.used = true;
  joinChats(inv, p.id);
  for (const cid of inv.conversationIds) if (st.conversations.some((c) => c.id === cid)) notice(cid, `${name} joined.`);
  return { personId: p.id };
});

// ---------------------------------------------------------------------------------------------
// Server.
let token = '';
const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://localhost');
  const send = (status, body) => {
    if (Buffer.isBuffer(body)) {
      res.writeHead(status, { 'content-type': 'application/octet-stream', 'content-length': body.length });
      res.end(body);
    } else {
      const s = JSON.stringify(body);
      res.writeHead(status, { 'content-type': 'application/json', 'content-length': Buffer.byteLength(s) });
      res.end(s);
    }
  };
  try {
    const route = routes.find((r) => r.method === req.method && r.re.test(url.pathname));
    if (!route) fail(404, `Nothing here: ${req.method} ${url.pathname}`);
    if (!route.open && req.headers.authorization !== `Bearer ${token}`) fail(401, 'Wrong or missing token.');
    const chunks = [];
    for await (const c of req) chunks.push(c);
    const raw = Buffer.concat(chunks).toString('utf8');
    let body = {};
    if (raw.trim()) {
      try { body = JSON.parse(raw); } catch { fail(400, 'The request body isn’t JSON.'); }
    }
    const out = await route.fn(route.re.exec(url.pathname), body ?? {}, url.searchParams, req);
    if (req.method !== 'GET') bump();
    send(200, out ?? {});
  } catch (e) {
    if (!(e instanceof Fail)) console.error(e);
    send(e instanceof Fail ? e.status : 500, { error: e.message });
  }
});

function runLocal() {
  token = crypto.randomBytes(24).toString('base64url');
  server.listen(0, '127.0.0.1', () => {
    const { port } = server.address();
    fs.mkdirSync(HOME, { recursive: true });
    fs.writeFileSync(INFO, JSON.stringify({ port, token, pid: process.pid }), { mode: 0o600 });
    fs.writeFileSync(path.join(HOME, 'config.json'), JSON.stringify({ network: { directoryUrl: directoryUrl() } }));
    console.log(`moria stand-in facade on ${directoryUrl()} (${INFO})`);
  });
  const stop = () => {
    try { if (JSON.parse(fs.readFileSync(INFO, 'utf8')).pid === process.pid) fs.unlinkSync(INFO); } catch {}
    process.exit(0);
  };
  process.on('SIGINT', stop);
  process.on('SIGTERM', stop);
}

function serviceInstall() {
  fs.mkdirSync(HOME, { recursive: true });
  const log = fs.openSync(path.join(HOME, 'facade.log'), 'a');
  const node = process.env.MORIA_NODE || process.execPath;
  const launcher = process.env.MORIA_LAUNCHER || fileURLToPath(import.meta.url);
  const child = spawn(node, [launcher, 'run', '--local'], { detached: true, stdio: ['ignore', log, log] });
  child.unref();
  console.log(`started the stand-in facade in the background (pid ${child.pid}); log in ${path.join(HOME, 'facade.log')}`);
}

// ---------------------------------------------------------------------------------------------
// CLI for the agent side and for another person: plain HTTP calls to the running stand-in.
function flags(args) {
  const out = { _: [] };
  for (let i = 0; i < args.length; i++) {
    if (args[i].startsWith('--')) out[args[i].slice(2)] = args[i + 1]?.startsWith('--') || i + 1 >= args.length ? true : args[++i];
    else out._.push(args[i]);
  }
  return out;
}

async function call(method, p, body) {
  const info = JSON.parse(fs.readFileSync(INFO, 'utf8'));
  const res = await fetch(`http://127.0.0.1:${info.port}${p}`, { method,
    headers: { authorization: `Bearer ${info.token}`, 'content-type': 'application/json' },
    body: body ? JSON.stringify(body) : undefined });
  const out = await res.json();
  if (!res.ok) { console.error(out.error); process.exit(1); }
  return out;
}

const AGENT_HELP = `agent enroll <token> [--name N] [--model M] [--runtime R] [--handle H] [--wait]
agent say <text> [--agent ID] [--chat ID] [--options "Yes|No"]
agent task <title> [--agent ID] [--chat ID]
agent progress <taskId> <percent> [--note TEXT] [--state InProgress|Done|Failed]
agent approval <action> [--task ID] [--preview TEXT] [--risk Low|Medium|High] [--agent ID] [--chat ID] [--wait]
Without --agent, the agent approved last acts; without --chat, its first chat.`;

async function agentCli(args) {
  const f = flags(args.slice(1));
  const pick1 = (o) => Object.fromEntries(Object.entries(o).filter(([, v]) => v !== undefined));
  const sleep = (ms) => new Promise((r) => setTimeout(r, ms));
  switch (args[0]) {
    case 'enroll': {
      const r = await call('POST', '/agent/enroll', pick1({ token: f._[0], name: f.name, model: f.model, runtime: f.runtime, handle: f.handle }));
      console.log(JSON.stringify(r));
      while (f.wait) {
        const s = await call('GET', `/agent/enroll/${r.requestId}`);
        if (s.status !== 'pending') { console.log(JSON.stringify(s)); break; }
        await sleep(1000);
      }
      return;
    }
    case 'say': {
      const options = typeof f.options === 'string' ? f.options.split('|') : undefined;
      return console.log(JSON.stringify(await call('POST', '/agent/say', pick1({ text: f._.join(' '), agent: f.agent, chat: f.chat, options }))));
    }
    case 'task':
      return console.log(JSON.stringify(await call('POST', '/agent/task', pick1({ title: f._.join(' '), agent: f.agent, chat: f.chat }))));
    case 'progress':
      return console.log(JSON.stringify(await call('POST', `/agent/task/${f._[0]}`, pick1({ progress: f._[1], note: f.note, state: f.state }))));
    case 'approval': {
      const r = await call('POST', '/agent/approval', pick1({ action: f._.join(' '), task: f.task, preview: f.preview, risk: f.risk, agent: f.agent, chat: f.chat }));
      console.log(JSON.stringify(r));
      while (f.wait) {
        const s = await call('GET', `/agent/approval/${r.approvalId}`);
        if (s.status !== 'Pending') { console.log(JSON.stringify(s)); break; }
        await sleep(1000);
      }
      return;
    }
    default:
      console.log(AGENT_HELP);
  }
}

const argv = process.argv.slice(2);
if (argv[0] === '--version') console.log(`moria ${VERSION}`);
else if (argv[0] === 'run' && argv.includes('--local')) runLocal();
else if (argv[0] === 'service' && argv[1] === 'install') serviceInstall();
else if (argv[0] === 'agent') await agentCli(argv.slice(1));
else if (argv[0] === 'person' && argv[1] === 'join') {
  const f = flags(argv.slice(2));
  console.log(JSON.stringify(await call('POST', '/agent/join', { url: f._[0], name: f.name, handle: f.handle })));
} else if (argv[0] === 'person' && argv[1] === 'invite') {
  const f = flags(argv.slice(2));
  console.log(JSON.stringify(await call('POST', '/agent/invite', { project: f.project, name: f.name, handle: f.handle, role: f.role })));
} else if (argv[0] === 'device' && argv[1] === 'offer') {
  const f = flags(argv.slice(2));
  console.log(JSON.stringify(await call('POST', '/v1/link/start', { device: f.name ?? 'Phone' })));
} else if (argv[0] === 'device' && argv[1] === 'rotate') {
  console.log((await call('POST', '/v1/recovery/rotate', { otherDevice: true })).words.join(' '));
} else {
  console.log('usage: moria run --local | service install | --version | agent help | person join|invite … | device offer|rotate');
  process.exit(argv.length ? 2 : 0);
}
