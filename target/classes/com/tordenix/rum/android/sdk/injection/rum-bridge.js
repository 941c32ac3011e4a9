// Bridge between the page and the SDK. Messages go to the native object registered as
// window.__RumNativeBridge; replies come back through handleMessageFromNative.
(function () {
  if (window.__ALRBridge) {
    return;
  }
  var callbacks = {};
  var nextId = 0;

  function postMessage(obj) {
    if (window.__RumNativeBridge) {
      window.__RumNativeBridge.postMessage(JSON.stringify(obj));
    }
  }

  window.__ALRBridge = {
    postMessage: postMessage,

    // Asks for the config; callback gets the reply's data.
    getConfig: function (callback) {
      var id = 'cb_' + (++nextId);
      callbacks[id] = callback;
      postMessage({ type: 'getConfig', callback_id: id });
    },

    // json: {"type":..,"callback_id":..,"data":..}
    handleMessageFromNative: function (json) {
      var message = typeof json === 'string' ? JSON.parse(json) : json;
      var callback = callbacks[message.callback_id];
      if (callback) {
        delete callbacks[message.callback_id];
        callback(message.data);
      }
    },

    sendEvents: function (view, events) {
      postMessage({ type: 'event', data: JSON.stringify({ view: view, events: events }) });
    }
  };
})();
