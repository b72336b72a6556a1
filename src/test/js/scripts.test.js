const { test } = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM, VirtualConsole } = require('jsdom');

const STATIC = path.join(__dirname, '../../main/resources/static/');

// A page of the site running one script, with the white-list API answering and window.open recorded.
async function page(url, body, script) {
  const dom = new JSDOM(`<body>${body}</body>`, { url, runScripts: 'outside-only', virtualConsole: new VirtualConsole() });
  const { window } = dom;
  const opened = [];
  window.fetch = async () => ({ json: async () => ['blog.example', '*.trusted.org'] });
  window.open = (...args) => opened.push(args);
  window.eval(fs.readFileSync(STATIC + script, 'utf8'));
  await new Promise((resolve) => setTimeout(resolve));
  const click = (el) => el.dispatchEvent(new window.MouseEvent('click', { bubbles: true, cancelable: true, composed: true }));
  return { window, document: window.document, opened, click };
}

test('commentLink.js sends off-list links of the comment area through the jump page', async () => {
  const p = await page('http://blog.example/archives/a',
    '<a id="outside" href="https://evil.com/o">o</a><halo-comment id="comments"></halo-comment>', 'commentLink.js');
  const shadow = p.document.getElementById('comments').attachShadow({ mode: 'open' });
  shadow.innerHTML = '<a id="off" href="https://evil.com/c?a=1">c</a><a id="ok" href="https://cdn.trusted.org/x">x</a>';
  p.window.distinguishLink('#comments');
  p.window.distinguishLink('#comments');

  assert.equal(p.click(shadow.getElementById('ok')), true);
  assert.equal(p.click(p.document.getElementById('outside')), true);
  assert.equal(p.click(shadow.getElementById('off')), false);
  assert.deepEqual(p.opened, [['/jumpGo?goUrl=https%3A%2F%2Fevil.com%2Fc%3Fa%3D1', '_blank']]);
});

test('HyperlinkCardCompatible.js sends off-list cards through the jump page', async () => {
  const p = await page('http://blog.example/archives/a',
    '<hyperlink-card id="off" href="https://evil.com/card"></hyperlink-card>'
    + '<hyperlink-inline-card id="ok" href="https://blog.example/p"></hyperlink-inline-card>', 'HyperlinkCardCompatible.js');
  new p.window.hyperLinkCardScan('hyperlink-inline-card, hyperlink-card');

  assert.equal(p.click(p.document.getElementById('ok')), true);
  assert.equal(p.click(p.document.getElementById('off')), false);
  assert.deepEqual(p.opened, [['/jumpGo?goUrl=https%3A%2F%2Fevil.com%2Fcard', '_blank']]);
});

test('globalTmplLink.js sends off-list links of the page through the jump page', async () => {
  const p = await page('http://blog.example/',
    '<a id="off" href="https://evil.com/g"><span id="inner">g</span></a><a id="ok" href="/archives/b">b</a>'
    + '<a id="next" rel="next" href="https://evil.com/n">n</a><a id="share" class="fancybox" href="https://evil.com/i">i</a>',
    'globalTmplLink.js');
  new p.window.globalTmplLinkScan();
  new p.window.globalTmplLinkScan();

  for (const id of ['ok', 'next', 'share']) assert.equal(p.click(p.document.getElementById(id)), true);
  assert.equal(p.click(p.document.getElementById('inner')), false);
  assert.deepEqual(p.opened, [['/jumpGo?goUrl=https%3A%2F%2Fevil.com%2Fg', '_blank']]);
});

test('jumpPage.js takes the target from goUrl and shows the download tips on a download jump', async () => {
  const body = '<div class="lsd-download" hidden></div><p id="lsd-target"></p><button id="lsd-go"></button>';
  const p = await page('http://blog.example/jumpGo?goUrl=https%3A%2F%2Fdl.com%2Ff.zip?type=goDown', body, 'jumpPage.js');
  assert.equal(p.document.getElementById('lsd-target').textContent, 'https://dl.com/f.zip');
  assert.equal(p.document.querySelector('.lsd-download').hidden, false);

  const target = (search) => ({ ...p.window.lsdJumpTarget(search) });
  assert.deepEqual(target('?goUrl=https%3A%2F%2Fdl.com%2Fg%3Fid%3D1&type=goDown'), { url: 'https://dl.com/g?id=1', download: true });
  assert.deepEqual(target('?goUrl=https%3A%2F%2Fevil.com%2Fx'), { url: 'https://evil.com/x', download: false });
  assert.deepEqual(target('?goUrl=javascript%3Aalert(1)'), { url: null, download: false });

  const invalid = await page('http://blog.example/jumpGo?goUrl=javascript%3Aalert(1)', body, 'jumpPage.js');
  assert.equal(invalid.document.getElementById('lsd-go').disabled, true);
});
