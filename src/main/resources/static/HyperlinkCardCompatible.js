/* 链接卡片检测：href 指向白名单之外的卡片，经 /jumpGo 在新标签页打开 */
(function () {
  if (window.hyperLinkCardScan) return;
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

  window.hyperLinkCardScan = function (selector) {
    if (selectors[selector]) return;
    selectors[selector] = true;
    document.addEventListener('click', function (event) {
      var card = event.composedPath().find(function (el) { return el.matches && el.matches(selector); });
      var href = card && card.getAttribute('href');
      if (!href || passes(href)) return;
      event.preventDefault();
      event.stopImmediatePropagation();
      window.open('/jumpGo?goUrl=' + encodeURIComponent(href), '_blank');
    }, true);
  };
})();
