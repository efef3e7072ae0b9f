// The start command: under Robolectric, launches the program from its manifest's launcher entry with Unity's
// stand-in and the backend stand-in (serving the folder that the backend.dir setting names), then reads the game's calls from standard input (see Scripts) until the input ends.
package unity;

import backend.Backend;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // JUnit runs play under RobolectricTestRunner, which gives the Android classes their
        // sandbox.
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        // The exit code is 0 only if play passed. System.exit also ends the backend server, which
        // is never stopped here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        // Defaults are the current folder and port 8765.
        Backend.start(new File(System.getProperty("backend.dir", ".")), Integer.getInteger("backend.port", 8765));
        Scripts.launch();
        new Scripts().runAll(new BufferedReader(new InputStreamReader(System.in)));
    }
}
