import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstRunReachesTheLanguageBox() {
        Emulator.start();
        Emulator.waitFor("the language box", new Emulator.Condition() {
            public boolean holds() {
                return GameMidlet.instance.playScreen != null && GameMidlet.instance.playScreen.state == 142;
            }
        }, 30000);
        assertEquals(320, GameMidlet.screenWidth);
    }
}
