// The page side of the Ralnevan web view bridge. A page sends messages to the SDK by going to
// "mbg-bridge:" + URL-encoded (3-character marker + JSON array of messages); the SDK answers with
// Router.incomingMessages([...]) and lets the next message go with Router.unblockLocationChange().
var Router = {
  queue: [], blocked: false, callbacks: {}, nextId: 1,
  send: function (iface, method, params, callback) {
    params = params || [];
    if (callback) {
      var id = "cb" + (Router.nextId++);
      Router.callbacks[id] = callback;
      params.push(id);
    }
    Router.queue.push({ "interface": iface, "method": method, "parameterValues": JSON.stringify(params) });
    Router.flush();
  },
  flush: function () {
    if (Router.blocked || Router.queue.length === 0) return;
    Router.blocked = true;
    var batch = Router.queue;
    Router.queue = [];
    window.location = "mbg-bridge:" + encodeURIComponent("U8|" + JSON.stringify(batch));
  },
  unblockLocationChange: function () { Router.blocked = false; Router.flush(); },
  incomingMessages: function (messages) {
    for (var i = 0; i < messages.length; i++) {
      var m = typeof messages[i] === "string" ? JSON.parse(messages[i]) : messages[i];
      var cb = Router.callbacks[m.callback];
      if (cb) { delete Router.callbacks[m.callback]; cb.apply(null, m.parameterValues); }
    }
  }
};

// What the SDK sets and calls (experienceName, tabName, options, onShown...), and what the page
// asks of it.
var JSUIWindow = {
  experienceName: "", experienceOptions: {}, tabName: "", tabOptions: {}, lastTabPresented: "",
  documentLoaded: function () { Router.send("JSUIWindow", "documentLoaded"); },
  dismissWindow: function () { Router.send("JSUIWindow", "dismissWindow"); },
  dismissAndReturnArrayToNative: function (arr) { Router.send("JSUIWindow", "dismissAndReturnArrayToNative", [arr]); },
  presentTabWithOptions: function (tab, options) { Router.send("JSUIWindow", "presentTabWithOptions", [tab, options || {}]); },
  presentExperienceWithOptions: function (exp, options) { Router.send("JSUIWindow", "presentExperienceWithOptions", [exp, options || {}]); },
  popExperience: function () { Router.send("JSUIWindow", "popExperience"); },
  openURL: function (url) { Router.send("JSUIWindow", "openURL", [url]); },
  onShown: function () {
    var title = document.getElementById("experience");
    if (title) title.textContent = JSUIWindow.experienceName + " / " + JSUIWindow.tabName;
  }
};

// A script error while loading fails the load (the SDK reads Logger.log with error true).
window.onerror = function (message) {
  Router.queue.push({ "interface": "Logger", "method": "log", "message": String(message), "error": true });
  Router.flush();
};
window.addEventListener("load", function () { JSUIWindow.documentLoaded(); });
