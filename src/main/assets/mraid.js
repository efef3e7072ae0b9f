// The MRAID container of a banner shown in BannerWebView (its markup's mraid.js is this file): the ad's state and
// viewability, its event listeners, and the events the SDK fires into the page (onReady, onStateChange,
// onViewableChange, onError). open takes the page to the URL, which the SDK opens outside the web view.
(function () {
    var state = 'loading', viewable = false, listeners = {};

    function fire(event, args) {
        (listeners[event] || []).slice().forEach(function (listener) { listener.apply(null, args); });
    }

    window.mraid = {
        getVersion: function () { return '2.0'; },
        getState: function () { return state; },
        isViewable: function () { return viewable; },
        addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
        removeEventListener: function (event, listener) {
            listeners[event] = (listeners[event] || []).filter(function (l) { return l !== listener; });
        },
        open: function (url) { window.location.href = url; },
        onReady: function () { fire('ready', []); },
        onStateChange: function (newState) { state = newState; fire('stateChange', [newState]); },
        onViewableChange: function (isViewable) { viewable = isViewable; fire('viewableChange', [isViewable]); },
        onError: function () { fire('error', ['', '']); }
    };
})();
