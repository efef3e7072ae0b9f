// Stand-in for the IAB Open Measurement SDK's service script, omsdk-v1_5_2.js (can't be had here). ShowFullScreenVideo
// hands it to the native OM SDK (the stand-in in stubs/com/iab/omid) for a video's session, which keeps it without
// running it; a page that loads it gets the SDK's version.
var OmidSdk = { version: '1.5.2-crackletech' };
