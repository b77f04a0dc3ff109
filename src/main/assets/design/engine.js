// The design engine shared by render.html (DesignEngine's hidden page) and editor.html.
// A design is {name, width, height, background:{color}|null, layers:[layer], seq}; a layer is
// {id, type: rect|ellipse|text|image, name, x, y, width, height, color, text, size, align, src,
// fit: cover|contain, opacity}. Ops: {op:"add", layer}, {op:"set", layer:<name|id|index>, ...props},
// {op:"remove", layer}, {op:"move", layer, to:<index>}, {op:"canvas", width?, height?, background?}.
(function () {
  const PRESETS = { square: [1080, 1080], post: [1080, 1350], story: [1080, 1920], landscape: [1920, 1080],
    banner: [1500, 500], a4: [2480, 3508], card: [1050, 600] };
  const clone = (o) => JSON.parse(JSON.stringify(o));

  function normalize(doc) {
    const d = clone(doc || {});
    d.width = Math.max(16, Math.round(+d.width || 1080));
    d.height = Math.max(16, Math.round(+d.height || 1080));
    d.layers = Array.isArray(d.layers) ? d.layers : [];
    d.seq = Math.max(+d.seq || 0, d.layers.length);
    d.layers.forEach((l) => { if (!l.id) l.id = 'l' + (++d.seq); });
    return d;
  }

  function create(a) {
    const p = PRESETS[String(a.preset || '').toLowerCase()] || [];
    return normalize({ name: a.name || 'Design', width: a.width || p[0], height: a.height || p[1],
      background: a.background || { color: '#ffffff' }, layers: [] });
  }

  function find(d, ref) {
    if (typeof ref === 'number') return ref >= 0 && ref < d.layers.length ? ref : -1;
    return d.layers.findIndex((l) => l.id === ref || l.name === ref);
  }

  // Applies ops to a copy of doc; notes says what could not be done.
  function edit(doc, ops) {
    const d = normalize(doc), delta = [];
    (ops || []).forEach((o, i) => {
      const at = o.layer !== undefined && typeof o.layer !== 'object' ? find(d, o.layer) : -1;
      switch (o.op) {
        case 'add': {
          const l = Object.assign({ type: 'rect', x: 0, y: 0, width: d.width, height: d.height }, o.layer || {});
          l.id = 'l' + (++d.seq);
          if (!l.name) l.name = l.type + ' ' + d.seq;
          d.layers.push(l); break;
        }
        case 'set': {
          if (at < 0) { delta.push('op ' + (i + 1) + ': no layer ' + JSON.stringify(o.layer)); break; }
          const { op, layer, ...props } = o;
          Object.assign(d.layers[at], props); break;
        }
        case 'remove':
          if (at < 0) delta.push('op ' + (i + 1) + ': no layer ' + JSON.stringify(o.layer));
          else d.layers.splice(at, 1);
          break;
        case 'move': {
          if (at < 0) { delta.push('op ' + (i + 1) + ': no layer ' + JSON.stringify(o.layer)); break; }
          const [l] = d.layers.splice(at, 1);
          d.layers.splice(Math.max(0, Math.min(d.layers.length, +o.to || 0)), 0, l); break;
        }
        case 'canvas':
          if (o.width) d.width = Math.max(16, Math.round(+o.width));
          if (o.height) d.height = Math.max(16, Math.round(+o.height));
          if (o.background !== undefined) d.background = typeof o.background === 'string' ? { color: o.background } : o.background;
          break;
        default: delta.push('op ' + (i + 1) + ': unknown op ' + JSON.stringify(o.op));
      }
    });
    return { doc: d, delta };
  }

  function apply(doc, ops) { return { doc: edit(doc, ops).doc }; }

  const srcOf = (o) => o && o.layer && typeof o.layer === 'object' ? o.layer.src : o && o.src;
  function sources(ops) {
    return (ops || []).map(srcOf).filter((s) => typeof s === 'string' && !s.startsWith('asset:'));
  }
  function withSources(ops, map) {
    return (ops || []).map((o) => {
      const c = clone(o), s = srcOf(c);
      if (s in map) { if (c.layer && typeof c.layer === 'object') c.layer.src = map[s]; else c.src = map[s]; }
      return c;
    });
  }
  function assetsOf(doc) {
    return [...new Set(((doc && doc.layers) || []).map((l) => l.src)
      .filter((s) => typeof s === 'string' && s.startsWith('asset:')).map((s) => s.slice(6)))];
  }

  function load(url) {
    return new Promise((ok) => { const im = new Image(); im.onload = () => ok(im); im.onerror = () => ok(null); im.src = url; });
  }

  // Draws doc; urls maps asset names to URLs. opts: {maxSide} or {scale}, format png|jpg, quality.
  async function image(doc, urls, opts) {
    const d = normalize(doc), o = opts || {};
    const k = o.maxSide ? Math.min(1, o.maxSide / Math.max(d.width, d.height)) : (+o.scale || 1);
    const c = document.createElement('canvas');
    c.width = Math.max(1, Math.round(d.width * k)); c.height = Math.max(1, Math.round(d.height * k));
    const g = c.getContext('2d'); g.scale(k, k);
    const missing = [], boxes = [];
    if (d.background && d.background.color) { g.fillStyle = d.background.color; g.fillRect(0, 0, d.width, d.height); }
    for (const l of d.layers) {
      const x = +l.x || 0, y = +l.y || 0, w = +l.width || 0, h = +l.height || 0;
      g.save(); g.globalAlpha = l.opacity === undefined ? 1 : +l.opacity;
      if (l.type === 'rect') { g.fillStyle = l.color || '#000'; g.fillRect(x, y, w, h); }
      else if (l.type === 'ellipse') { g.fillStyle = l.color || '#000'; g.beginPath(); g.ellipse(x + w / 2, y + h / 2, w / 2, h / 2, 0, 0, 2 * Math.PI); g.fill(); }
      else if (l.type === 'text') {
        const size = +l.size || 64;
        g.fillStyle = l.color || '#000'; g.font = (l.weight || 'bold') + ' ' + size + 'px ' + (l.font || 'sans-serif');
        g.textAlign = l.align || 'left'; g.textBaseline = 'top';
        const tx = l.align === 'center' ? x + w / 2 : l.align === 'right' ? x + w : x;
        String(l.text || '').split('\n').forEach((line, n) => g.fillText(line, tx, y + n * size * 1.2, w || undefined));
      } else if (l.type === 'image') {
        const s = String(l.src || ''), url = s.startsWith('asset:') ? (urls || {})[s.slice(6)] : s;
        const im = url && await load(url);
        if (!im) missing.push(l.name || l.id);
        else {
          const r = (l.fit === 'contain' ? Math.min : Math.max)(w / im.width, h / im.height);
          const iw = im.width * r, ih = im.height * r;
          g.beginPath(); g.rect(x, y, w, h); g.clip();
          g.drawImage(im, x + (w - iw) / 2, y + (h - ih) / 2, iw, ih);
        }
      } else missing.push(l.name || l.id);
      g.restore();
      boxes.push({ id: l.id, name: l.name, x, y, width: w, height: h });
    }
    const jpg = o.format === 'jpg';
    const url = c.toDataURL(jpg ? 'image/jpeg' : 'image/png', o.quality || 0.9);
    return { data: url.slice(url.indexOf(',') + 1), mime: jpg ? 'image/jpeg' : 'image/png',
      width: c.width, height: c.height, boxes, missing, warnings: [] };
  }

  function describe(doc, boxes, full) {
    const d = normalize(doc);
    const lines = ['"' + d.name + '" ' + d.width + 'x' + d.height + ', ' + d.layers.length + ' layers' +
      (d.background && d.background.color ? ', background ' + d.background.color : '')];
    d.layers.forEach((l, i) => {
      let s = i + ': ' + l.type + ' "' + l.name + '" at ' + (l.x || 0) + ',' + (l.y || 0) + ' ' + (l.width || 0) + 'x' + (l.height || 0);
      if (l.type === 'text') s += ' text ' + JSON.stringify(full ? l.text : String(l.text || '').slice(0, 60));
      if (full && l.color) s += ' color ' + l.color;
      if (full && l.src) s += ' src ' + l.src;
      lines.push(s);
    });
    return lines.join('\n');
  }

  window.PC = { create, apply, edit, sources, withSources, assetsOf, image, describe, normalize,
    // Runs one named function and reports {ok, value} or {ok:false, error} to PCHost.done.
    run(id, name, args) {
      Promise.resolve().then(() => {
        if (typeof PC[name] !== 'function' || name === 'run') throw new Error('No engine function ' + name);
        return PC[name].apply(null, args || []);
      }).then((value) => PCHost.done(id, JSON.stringify({ ok: true, value: value === undefined ? null : value })),
        (e) => PCHost.done(id, JSON.stringify({ ok: false, error: String((e && e.message) || e) })));
    } };
})();
