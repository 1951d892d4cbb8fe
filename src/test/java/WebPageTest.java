/*
 * Reads the MIDlet-Info-URL value from pom.xml, writes it into a temporary JAD, and starts the
 * emulator with that JAD as its app properties. Messages shown while running are recorded, and
 * once the MIDlet ends the test checks that one of them names the same URL. The message list is
 * shared by the listener and the test, so both lock it.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Web page (main menu item 16) with the MIDlet-Info-URL that pom.xml puts into the jar's manifest,
 * given to the emulator as an app property.
 */
public class WebPageTest {

    @Test
    public void webPageRequestsTheManifestsInfoUrlAndEndsTheMidlet() throws Exception {
        // The group takes everything between the tags on one line, and find() uses only the first
        // match.
        Matcher entry = Pattern.compile("<MIDlet-Info-URL>(.*)</MIDlet-Info-URL>")
                .matcher(new String(Files.readAllBytes(Paths.get("pom.xml")), "UTF-8"));
        assertTrue("pom.xml's manifest entries name a MIDlet-Info-URL", entry.find());
        String url = entry.group(1);
        File jad = File.createTempFile("info-url", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), ("MIDlet-Info-URL: " + url + "\n").getBytes("UTF-8"));
        final List<String> messages = new ArrayList<String>();
        // Registered before Emulator.start so that messages shown during the run are recorded.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                synchronized (messages) {
                    messages.add(text);
                }
            }
        });
        Emulator.start(new String[] {"--propertiesjad", jad.getPath()}, null, null);
        Emulator.languageBoxToMainMenu(false);
        Emulator.choose(16);
        // Waiting for the end means the URL message is already in the list when it is checked.
        Emulator.waitEnd();
        synchronized (messages) {
            assertTrue(messages.contains("MIDlet requests that the device handle the following URL: " + url));
        }
    }
}
