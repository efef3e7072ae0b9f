// What the program prints while a test runs: UnitySendMessage, the backend stand-in, proxies.
package unity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.rules.ExternalResource;

public class Printed extends ExternalResource {
    private final ByteArrayOutputStream text = new ByteArrayOutputStream();
    private PrintStream original;

    @Override
    protected void before() {
        original = System.out;
        // Autoflush is on, and each write goes to both the capture and the console, so output
        // still shows while it is captured.
        System.setOut(new PrintStream(text, true) {
            @Override
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                original.write(b, off, len);
            }
        });
    }

    @Override
    protected void after() {
        System.setOut(original);
    }

    public synchronized String text() {
        return text.toString();
    }

    /** How many times the text has been printed. */
    public int count(String part) {
        // The part is quoted, so regex characters count literally. Limit -1 keeps trailing
        // empties, so "ab ab" with "ab" gives 3 pieces and a count of 2. Matches don't overlap:
        // "aaa" holds "aa" once.
        return text().split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
