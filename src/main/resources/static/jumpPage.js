/* 跳转页（jumpGo、wave）：显示目标链接，下载跳转时显示下载提示，只前往 http(s) 目标 */
function lsdJumpTarget(search) {
  var params = new URLSearchParams(search);
  var goUrl = params.get('goUrl') || '';
  var download = params.get('type') === 'goDown';
  // 没有 ? 的下载链接，type=goDown 直接接在 goUrl 后面
  var suffix = /[?&]type=goDown$/;
  if (suffix.test(goUrl)) {
    download = true;
    goUrl = goUrl.replace(suffix, '');
  }
  return { url: /^https?:\/\/[^/]/i.test(goUrl) ? goUrl : null, download: download };
}

(function () {
  var target = lsdJumpTarget(location.search);
  var go = document.getElementById('lsd-go');
  document.getElementById('lsd-target').textContent = target.url || '链接无效';
  document.querySelectorAll('.lsd-download').forEach(function (el) { el.hidden = !target.download; });
  go.disabled = !target.url;
  go.addEventListener('click', function () { location.href = target.url; });
  if (!target.url || !document.body.dataset.countdown) return;
  fetch('/apis/core.wenjing.xin/v1alpha1/lsdConfig/base').then(function (r) { return r.json(); }).then(function (config) {
    var seconds = config.defaultTmplConfig ? config.defaultTmplConfig.awaitTime : 0;
    var countdown = document.getElementById('lsd-countdown');
    (function tick() {
      if (seconds <= 0) {
        if (countdown.textContent) location.href = target.url;
        return;
      }
      countdown.textContent = seconds-- + ' 秒后自动跳转';
      setTimeout(tick, 1000);
    })();
  });
})();
