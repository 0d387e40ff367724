// { "framework": "Vue" }
// Plain local Weex page. The first run copies assets/weexFile/ into the Weex folder, where a page
// opened natively with path "index.js" (openPage pageType 0, WeexActivity) finds it.
var App = {
  render: function (h) {
    return h('div', { staticStyle: { padding: '20px' } }, [
      h('text', { staticStyle: { fontSize: '32px' } }, ['本地页面'])
    ])
  }
}
App.el = '#root'
new Vue(App)
