import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SoundTest {
    static volatile int vibrations;

    /** The emulator's device, counting its vibrate calls and otherwise unchanged. */
    static void countVibrations() {
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate") && ((Integer) args[0]).intValue() > 0) {
                            vibrations++;
                        }
                        return method.invoke(device, args);
                    }
                }));
    }

    static int currentTrack() {
        try {
            java.lang.reflect.Field field = GameMidlet.class.getDeclaredField("currentTrack");
            field.setAccessible(true);
            return field.getInt(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** track is the player's track; a looping one (-1) is still started, a jingle may have ended. */
    static void assertPlaying(final int track, int repeats) {
        Emulator.waitFor("track " + track, new Emulator.Condition() {
            public boolean holds() {
                return currentTrack() == track && GameMidlet.player != null;
            }
        }, 3000);
        if (repeats < 0) {
            assertTrue(GameMidlet.repeatCount < 0);
            assertEquals(Player.STARTED, GameMidlet.player.getState());
        }
    }

    /** In Arithmetic's answer state 7, presses the right digit or a wrong one. */
    static void answer(ArithmeticScreen game, boolean right) {
        Emulator.waitState(game, 7, 20000);
        Emulator.press('0' + (right ? game.currentValue : (game.currentValue + 1) % 10));
    }

    static ArithmeticScreen startArithmetic() {
        ArithmeticScreen game = (ArithmeticScreen) Emulator.openGame(62);
        for (int i = 0; i < 10 && game.state < 3; i++) {
            Emulator.press(Emulator.FIRE);
        }
        return game;
    }

    /** From a menu reached from the main menu, goes to the options and toggles item 30 or 31. */
    static void toggleOption(int itemId) {
        Emulator.choose(17);
        Emulator.waitMenu(2);
        Emulator.choose(itemId);
        Emulator.press(Emulator.SOFT2);
        Emulator.waitMenu(0);
    }

    /**
     * With sound and vibration on (the first-run answers): the menu music (a0) loops and
     * comes back after a hide, the
     * game list starts the game music (a1), a wrong answer plays a4 once and vibrates, a right one
     * plays a3, the end of the rounds plays a5, the rating meter a6 and then a rating jingle (a7..a9). With sound off no track starts
     * but a miss still vibrates; with vibration off too, a miss is silent and still.
     */
    @Test
    public void musicJinglesAndVibration() {
        Emulator.firstRunToMainMenu(true);
        countVibrations();
        assertTrue(GameMidlet.isVibrateOn());
        assertPlaying(32768, -1);
        brainexercise.app.pauseApp();
        assertTrue("a hide releases the player", GameMidlet.player == null);
        Emulator.press('5');
        assertPlaying(32768, -1);
        ArithmeticScreen game = startArithmetic();
        answer(game, false);
        assertPlaying(4, 1);
        assertEquals(1, vibrations);
        answer(game, true);
        assertPlaying(3, 1);
        assertEquals(1, vibrations);
        final ArithmeticScreen played = game;
        for (int i = 0; i < 12 && game.state < 8; i++) {
            Emulator.waitFor("an answer or the end", new Emulator.Condition() {
                public boolean holds() {
                    return played.state == 7 || played.state >= 8;
                }
            }, 20000);
            if (game.state == 7) {
                answer(game, true);
            }
        }
        Emulator.waitState(game, 27, 20000);
        assertPlaying(5, 1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(game, 9, 20000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(game, 11, 20000);
        Emulator.sleep(300);
        int result = currentTrack();
        assertTrue("rating jingle " + result, result >= 7 && result <= 9);
        for (int i = 0; i < 10 && GameMidlet.screenId != 20; i++) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitMenu(5);
        assertPlaying(32768, -1);
        Emulator.press(Emulator.SOFT2);
        Emulator.waitMenu(0);

        toggleOption(30);
        assertTrue(!GameMidlet.isSoundOn());
        assertTrue(GameMidlet.player == null || GameMidlet.player.getState() != Player.STARTED);
        game = startArithmetic();
        answer(game, false);
        Emulator.waitState(game, 6, 20000);
        assertTrue(currentTrack() != 4);
        assertTrue(GameMidlet.player == null || GameMidlet.player.getState() != Player.STARTED);
        assertEquals(2, vibrations);
        Emulator.leaveGame();

        toggleOption(31);
        game = startArithmetic();
        answer(game, false);
        Emulator.waitState(game, 6, 20000);
        assertEquals(2, vibrations);
    }
}
