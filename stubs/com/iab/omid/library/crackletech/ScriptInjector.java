// Stand-in for the IAB Open Measurement SDK's script injector (can't be had here): puts a script into an HTML
// document, as the first element of its head (or body, or html), or before the document when it has none.
package com.iab.omid.library.crackletech;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ScriptInjector {
    private ScriptInjector() {}

    public static String injectScriptContentIntoHtml(String scriptContent, String html) {
        if (scriptContent == null || scriptContent.isEmpty()) throw new IllegalArgumentException("Script content is null or empty");
        if (html == null || html.isEmpty()) throw new IllegalArgumentException("HTML is null or empty");
        String script = "<script type=\"text/javascript\">" + scriptContent + "</script>";
        for (String tag : new String[] {"head", "body", "html"}) {
            Matcher open = Pattern.compile("<" + tag + "(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE).matcher(html);
            if (open.find()) return html.substring(0, open.end()) + script + html.substring(open.end());
        }
        return script + html;
    }
}
