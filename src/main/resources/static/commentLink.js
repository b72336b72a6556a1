/* 评论链接检测：评论区（可在开放的 shadow root 中）里指向白名单之外的链接，经 /jumpGo 在新标签页打开 */
(function () {
  if (window.distinguishLink) return;
  var whiteList = [];
  var selectors = {};
  fetch('/apis/core.wenjing.xin/v1alpha1/lsdConfig/white-list').then(function (r) { return r.json(); })
    .then(function (list) { whiteList = list; });

  // 同 WhiteListUtil.whiteListCheck：没有 http(s) 域名的链接放行，域名等于或通配匹配白名单的放行
  function passes(href) {
    var url;
    try {
      url = new URL(href.trim().replace(/^\/\//, 'http://'));
    } catch (e) {
      return true;
    }
    if (!/^https?:$/.test(url.protocol) || !url.hostname) return true;
    return whiteList.some(function (entry) {
      return entry.indexOf('*') < 0 ? entry === url.hostname : new RegExp('^' + entry.split('*').map(function (part) {
        return part.replace(/[.+?^${}()|[\]\\]/g, '\\$&');
      }).join('.*') + '$').test(url.hostname);
    });
  }

  window.distinguishLink = function (selector) {
    if (selectors[selector]) return;
    selectors[selector] = true;
    document.addEventListener('click', function (event) {
      var path = event.composedPath();
      var area = path.findIndex(function (el) { return el.matches && el.matches(selector); });
      var link = path.slice(0, Math.max(area, 0)).find(function (el) { return el.tagName === 'A'; });
      var href = link && link.getAttribute('href');
      if (!href || passes(href)) return;
      event.preventDefault();
      event.stopImmediatePropagation();
      window.open('/jumpGo?goUrl=' + encodeURIComponent(href), '_blank');
    }, true);
  };
})();
