/*
 * Tela do chat. Espera a ponte window.imaginneHost (evento imaginne-host-ready), registra
 * onMessage e manda ui.ready. Tudo o que vem do motor entra como texto (textContent), nunca
 * como HTML, e links nunca navegam aqui: viram link.open para a IDE abrir fora.
 */
(function () {
  'use strict';
  var host = null, busy = false, cur = null, rcOn = false;
  var cards = {}, acts = {};
  var KINDS = { reading: 'Lendo', writing: 'Escrevendo', searching: 'Buscando', tool_call: 'Ferramenta', executing: 'Executando' };
  var CLOSED = { allowed: 'permitido', denied: 'negado', answered: 'respondido', expired: 'expirou',
    cancelled: 'cancelado', timeout: 'tempo esgotado', answered_remotely: 'respondido no WebChat',
    disconnected: 'conexão perdida' };
  var RC = { connecting: 'conectando…', connected: 'conectado', controlled: 'em uso pelo WebChat' };
  var URL_RE = /(https?:\/\/[^\s<>"'`]+[^\s<>"'`.,;:!?)\]]|mailto:[^\s@]+@[^\s<>"'`]+)/g;

  function $(id) { return document.getElementById(id); }
  function s(v) { return v == null ? '' : String(v); }
  function send(m) { if (host) host.postMessage(m); }
  function el(tag, cls, text) {
    var e = document.createElement(tag);
    if (cls) e.className = cls;
    if (text != null) e.textContent = s(text);
    return e;
  }
  function btn(label, fn) {
    var b = el('button', null, label);
    b.type = 'button';
    b.addEventListener('click', fn);
    return b;
  }
  function add(node) {
    var log = $('log');
    log.appendChild(node);
    log.scrollTop = log.scrollHeight;
    return node;
  }
  function line(text, cls) { return add(el('div', 'line ' + (cls || ''), text)); }

  // Texto com links: os pedaços que parecem URL viram <a> sem href, tratados no clique.
  function linkify(node, text) {
    node.textContent = '';
    var last = 0, m;
    URL_RE.lastIndex = 0;
    while ((m = URL_RE.exec(text))) {
      node.appendChild(document.createTextNode(text.slice(last, m.index)));
      var a = el('a', 'link', m[0]);
      a.dataset.url = m[0];
      node.appendChild(a);
      last = m.index + m[0].length;
    }
    node.appendChild(document.createTextNode(text.slice(last)));
  }

  function setBusy(b) {
    busy = b;
    $('send').disabled = b;
    $('cancel').disabled = !b;
  }
  // Fecha a bolha em curso: o texto vira links clicáveis e ganha o botão de copiar.
  function closeBubble() {
    if (cur) {
      linkify(cur.body, cur.text);
      var text = cur.text;
      cur.box.insertBefore(btn('Copiar', function () { send({ type: 'clipboard.copy', text: text }); }), cur.box.firstChild)
        .className = 'copy';
    }
    cur = null;
  }
  function endTurn() { closeBubble(); setBusy(false); }
  function bubble(who, cls) {
    var box = add(el('div', 'msg ' + cls));
    box.appendChild(el('span', 'who', who));
    var body = box.appendChild(el('span'));
    return { box: box, body: body, text: '' };
  }

  function submit() {
    var text = $('input').value.trim();
    if (!text || busy) return;
    $('input').value = '';
    linkify(bubble('Você:', 'user').body, text);
    send({ type: 'prompt.send', text: text });
  }

  function status(m) {
    var st = s(m.state);
    var text = st === 'ready' ? 'Imaginne pronto' : (s(m.message) || st);
    if (m.version) text += ' · v' + s(m.version);
    $('status').textContent = text;
    $('detail').textContent = s(m.detail);
    $('detail').hidden = !m.detail;
    var bar = $('actions');
    bar.textContent = '';
    (m.actions || []).forEach(function (a) {
      if (a === 'restart') bar.appendChild(btn('Tentar de novo', function () { send({ type: 'engine.restart' }); }));
      if (a === 'settings') bar.appendChild(btn('Configurações', function () { send({ type: 'settings.open' }); }));
    });
  }

  function models(m) {
    var sel = $('model');
    sel.textContent = '';
    (m.models || []).forEach(function (o) {
      var opt = el('option', null, o.label || o.id);
      opt.value = s(o.id);
      sel.appendChild(opt);
    });
    sel.value = s(m.active);
    sel.disabled = !m.allowSelect;
  }

  function rcState(m) {
    rcOn = m.enabled === true;
    var b = $('rc');
    b.textContent = rcOn ? 'Desligar controle remoto' : 'Controle remoto';
    b.disabled = !m.available || m.busy === true;
    $('rc-state').textContent = RC[m.state] || '';
    $('rc-link').hidden = !m.link;
    $('rc-link').dataset.url = s(m.link);
    $('rc-msg').textContent = s(m.message);
    $('rc-msg').hidden = !m.message;
  }

  // Um cartão por pedido; approval.update mescla os campos e redesenha.
  function card(m) {
    var id = s(m.requestId);
    var c = cards[id] || (cards[id] = { el: $('approvals').appendChild(el('div', 'card')) });
    c.m = m;
    var e = c.el;
    e.textContent = '';
    var head = e.appendChild(el('div', null));
    head.appendChild(el('b', null, m.summary || m.toolName));
    if (m.path) head.appendChild(el('span', 'muted', ' ' + s(m.path)));
    if (m.risk) head.appendChild(el('span', 'risk-' + s(m.risk), ' [risco: ' + s(m.risk) + ']'));
    if (m.isNewFile) head.appendChild(el('span', 'muted', ' (arquivo novo)'));
    if (m.truncated) head.appendChild(el('span', 'muted', ' (prévia parcial)'));
    if (m.question) e.appendChild(el('div', null, m.question));
    if (m.conflict) e.appendChild(el('div', 'conflict', 'Conflito: ' + s(m.conflict.message)));
    if (m.message) e.appendChild(el('div', 'muted', m.message));
    var row = e.appendChild(el('div', 'row'));
    function act(label, msg) {
      row.appendChild(btn(label, function () {
        msg.requestId = id;
        row.querySelectorAll('button').forEach(function (b) { b.disabled = true; });
        send(msg);
      }));
    }
    if (m.hasDiff) row.appendChild(btn('Ver diff', function () { send({ type: 'diff.open', requestId: id }); }));
    var opts = m.options || [];
    if (opts.length) {
      opts.forEach(function (o) { act(o.label || o.id, { type: 'approval.respond', answer: s(o.id) }); });
    } else if (m.conflict) {
      act('Salvar e reavaliar', { type: 'approval.resolveConflict', action: 'save' });
      act('Descartar alterações', { type: 'approval.resolveConflict', action: 'discard' });
      act('Negar (conflito de edição)', { type: 'approval.respond', decision: 'deny', reason: 'editor_conflict' });
    } else {
      act('Permitir', { type: 'approval.respond', decision: 'allow' });
      act('Negar', { type: 'approval.respond', decision: 'deny' });
    }
    if (m.busy === true) row.querySelectorAll('button').forEach(function (b) { b.disabled = true; });
  }

  function onMessage(m) {
    if (!m || typeof m !== 'object') return;
    switch (m.type) {
      case 'theme':
        Object.keys(m.vars || {}).forEach(function (k) {
          if (k.indexOf('--imn-') === 0) document.documentElement.style.setProperty(k, s(m.vars[k]));
        });
        document.documentElement.dataset.theme = s(m.kind);
        break;
      case 'status': status(m); break;
      case 'session': $('session').textContent = m.workspace ? 'Projeto: ' + s(m.workspace) : ''; break;
      case 'models': models(m); break;
      case 'rc.state': rcState(m); break;
      case 'context.pending':
        $('context-label').textContent = s(m.label);
        $('context').hidden = !m.label;
        break;
      case 'composer.prefill':
        $('input').value = s(m.text);
        if (m.focus) { $('input').focus(); $('input').selectionStart = $('input').value.length; }
        break;
      case 'user.message': linkify(bubble('WebChat:', 'user').body, s(m.text)); break;
      case 'turn.started': cur = null; setBusy(true); break;
      case 'assistant.delta':
        if (!cur) cur = bubble('Imaginne:', 'assistant');
        cur.text += s(m.text);
        cur.body.textContent = cur.text;
        $('log').scrollTop = $('log').scrollHeight;
        break;
      case 'assistant.done': endTurn(); break;
      case 'tool': {
        closeBubble();
        var t = '• ' + s(m.name) + ' ' + s(m.status);
        if (m.durationMs != null) t += ' (' + s(m.durationMs) + ' ms)';
        if (m.exitCode != null && m.exitCode !== 0) t += ' código ' + s(m.exitCode);
        var n = line(t, m.status === 'failure' ? 'error' : 'muted');
        if (m.detail) n.appendChild(el('pre', null, m.detail));
        break;
      }
      case 'activity': {
        var a = acts[m.key] || (acts[m.key] = line('', 'muted'));
        a.textContent = (KINDS[m.kind] || s(m.kind)) + ': ' + s(m.title) + (m.status ? ' — ' + s(m.status) : '');
        break;
      }
      case 'turn.summary': line(m.text, 'muted'); break;
      case 'usage': {
        var pct = m.contextWindow ? Math.round(100 * m.contextTokens / m.contextWindow) : 0;
        $('usage').textContent = 'Contexto: ' + s(m.contextTokens) + ' / ' + s(m.contextWindow) + ' tokens (' + pct + '%)';
        break;
      }
      case 'notice': line(m.text, m.level === 'warn' ? 'warn' : 'muted'); break;
      case 'error':
        line('Erro: ' + s(m.message), 'error');
        if (m.endTurn === true) endTurn();
        break;
      case 'approval.request': card(m); break;
      case 'approval.update': {
        var c = cards[s(m.requestId)];
        if (c) card(Object.assign({}, c.m, { conflict: m.conflict, busy: m.busy, message: m.message }));
        break;
      }
      case 'approval.closed': {
        var d = cards[s(m.requestId)];
        if (d) {
          d.el.remove();
          delete cards[s(m.requestId)];
          line('Pedido ' + (d.m.summary || d.m.toolName || '') + ': ' + (CLOSED[m.reason] || s(m.reason)) +
            (m.answer ? ' (' + s(m.answer) + ')' : ''), 'muted');
        }
        break;
      }
    }
  }

  function connect() {
    if (host || !window.imaginneHost) return;
    host = window.imaginneHost;
    host.onMessage(onMessage);
    send({ type: 'ui.ready' });
  }

  $('send').addEventListener('click', submit);
  $('cancel').addEventListener('click', function () { send({ type: 'turn.cancel' }); });
  $('input').addEventListener('keydown', function (e) {
    if (e.key === 'Enter' && !e.shiftKey && !e.isComposing) { e.preventDefault(); submit(); }
  });
  $('model').addEventListener('change', function () { send({ type: 'model.set', model: this.value }); });
  $('rc').addEventListener('click', function () { this.disabled = true; send({ type: 'rc.set', enable: !rcOn }); });
  $('context-clear').addEventListener('click', function () { send({ type: 'context.clear' }); });
  // Links nunca navegam na tela: a IDE decide se abre fora.
  function link(e) {
    var a = e.target.closest && e.target.closest('a, #rc-link');
    if (!a) return;
    e.preventDefault();
    if (a.dataset.url) send({ type: 'link.open', url: a.dataset.url });
  }
  document.addEventListener('click', link);
  document.addEventListener('auxclick', function (e) { if (e.target.closest && e.target.closest('a')) e.preventDefault(); });
  window.addEventListener('imaginne-host-ready', connect);
  connect();
})();
