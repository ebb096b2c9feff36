// 离线练习页的 Service Worker：联网时取最新的练习页并存一份，断网时从缓存打开。
// 题目不经过这里（存在页面的 IndexedDB 里），/api/ 请求也不缓存。
var CACHE = 'sotv-practice-v1';

self.addEventListener('install', function (event) {
  event.waitUntil(caches.open(CACHE).then(function (cache) { return cache.addAll(['practice', 'practice.html']); }));
  self.skipWaiting();
});

self.addEventListener('activate', function (event) {
  event.waitUntil(self.clients.claim());
});

self.addEventListener('fetch', function (event) {
  var request = event.request;
  if (request.method != 'GET' || new URL(request.url).pathname.indexOf('/api/') == 0) return;
  event.respondWith(fetch(request).then(function (response) {
    if (response.ok) {
      var copy = response.clone();
      caches.open(CACHE).then(function (cache) { cache.put(request, copy); });
    }
    return response;
  }).catch(function () {
    return caches.match(request, { ignoreSearch: true });
  }));
});
