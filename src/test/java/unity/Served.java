// The backend stand-in serving a temporary folder while a test runs, its address in the "backend" setting.
package unity;

import backend.Backend;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

public class Served extends ExternalResource {
    public final TemporaryFolder folder = new TemporaryFolder();
    public String base;
    private HttpServer server;

    @Override
    protected void before() throws Throwable {
        folder.create();
        // Port 0 takes any free port. Backend.start sets the "backend" property, which is read on
        // the next line.
        server = Backend.start(folder.getRoot(), 0);
        base = System.getProperty("backend");
    }

    @Override
    protected void after() {
        server.stop(0);
        // Cleared so that nothing after this test reads the address of the stopped server.
        System.clearProperty("backend");
        folder.delete();
    }

    /** Writes a file that the backend serves at base + name. */
    public File file(String name, byte[] content) throws IOException {
        File file = new File(folder.getRoot(), name);
        // Parent folders are made, so names such as "rtb/x.json" work.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }
}
