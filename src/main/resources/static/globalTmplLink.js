/* 主题页面链接检测：页面中指向白名单之外的链接，经 /jumpGo 在新标签页打开 */
(function () {
  if (window.globalTmplLinkScan) return;
  var whiteList = [];
  var listening = false;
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

  window.globalTmplLinkScan = function () {
    if (listening) return;
    listening = true;
    document.addEventListener('click', function (event) {
      var link = event.composedPath().find(function (el) { return el.tagName === 'A'; });
      var href = link && link.getAttribute('href');
      // 与文章处理相同，跳过分享、灯箱和功能性链接
      if (!href || passes(href) || link.matches('.social-share-icon, .fancybox')
        || ['prev', 'next', 'category', 'tag'].indexOf(link.getAttribute('rel')) >= 0) return;
      event.preventDefault();
      event.stopImmediatePropagation();
      window.open('/jumpGo?goUrl=' + encodeURIComponent(href), '_blank');
    }, true);
  };
})();
