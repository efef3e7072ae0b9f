// The full-screen HTML ad's close countdown (FullScreenAdLauncher's page, shown by ShowFullScreenStatic): counts the
// close control's delay_seconds (the config setPlayerConfig gives, 5 by default) down in #skipAdButton, paused while
// the app sets countdownPaused, then turns the close control on through the page's "android" interface, as a
// creative may.
var countdownPaused = false;

(function () {
    var button = document.getElementById('skipAdButton'), left = -1, countdown;

    function show() {
        button.textContent = left > 0 ? left : '';
        if (left > 0) return;
        clearInterval(countdown);
        android.enableCloseActivity();
    }

    window.setPlayerConfig = function (config) {
        if (left >= 0) return;
        var close = (config || {}).close || {};
        left = close.delay_seconds >= 0 ? close.delay_seconds : 5;
        countdown = setInterval(function () {
            if (!countdownPaused) left--;
            show();
        }, 1000);
        show();
    };
})();
