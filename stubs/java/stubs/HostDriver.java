// The app's start (`./run app`, DESIGN.md "Starts"): stands in for the device, the Dart side and the
// user. Boots the app through Host (options as system properties host.link and host.reportConfig),
// prints the readers and the report server's URL, then runs the commands read from standard input
// until EOF, one a line (blank lines and lines starting with # are skipped).
package stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HostDriver {
    @Test
    public void run() throws IOException {
        System.out.println(); // ends the line JUnit's runner started
        String config = System.getProperty("host.reportConfig");
        Host host = Host.start(System.getProperty("host.link"), config == null ? null : new File(config));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            try {
                host.run(line);
            } catch (RuntimeException e) {
                // A mistyped or failing command is reported and the session goes on.
                System.err.println("failed: " + line + ": " + e);
            }
        }
        host.close();
    }
}
