import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/**
 * The statistics (main menu item 14, menu 4) show recent details (50), the summary since
 * the start (51), the daily chart (52) and the skill chart (53) from the saved tables; the charts
 * scroll by week (left, right) and the skill chart by category (up, down). Here the records are
 * those of a player who started three weeks ago.
 */
public class StatisticsTest {
    @Test
    public void pagesOfSavedDaysWithWeekAndCategoryScrolling() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, -20);
        start.set(Calendar.HOUR_OF_DAY, 12);
        int baseHour = (int) (start.getTime().getTime() / 3600000L);
        int nowHour = (int) (System.currentTimeMillis() / 3600000L);
        byte[] slot0 = {1, (byte) (baseHour >> 24), (byte) (baseHour >> 16), (byte) (baseHour >> 8), (byte) baseHour,
                (byte) (nowHour >> 24), (byte) (nowHour >> 16), (byte) (nowHour >> 8), (byte) nowHour, 0};
        byte[] slot2 = new byte[2572];
        for (int day = 0; day < 366; day++) {
            slot2[day] = (byte) (day <= 22 ? 1 : 0);
            slot2[366 + day] = (byte) (day <= 22 ? 10 : 0);
            slot2[2 * 366 + day] = (byte) (day <= 22 ? 3 : 0);
            slot2[3 * 366 + day] = (byte) (day <= 22 ? 20 + day : 0);
            for (int n = 0; n < 3; n++) {
                slot2[4 * 366 + day * 3 + n] = (byte) (day <= 22 ? 100 + n - 128 : -128);
            }
        }
        for (int i = 0; i < 10; i++) {
            slot2[4 * 366 + 1098 + i] = -128;
        }
        ExerciseDriver.captureConsole();
        Emulator.start(new String[0], ExerciseDriver.STORE, new byte[][] {slot0, new byte[183], slot2});
        Emulator.soundQuestionToMainMenu(false);
        GameMidlet g = ExerciseDriver.midlet();
        CalendarScreen menu = Emulator.menu();
        int day = g.dayIndex;
        assertTrue("day " + day, day >= 19 && day <= 21);
        assertEquals(20 + day, g.dayCosts[day]);
        assertEquals(10, g.categoryPointsB[day]);
        assertEquals(101 - 128, g.sessionScores[day * 3 + 1]);
        int lastWeek = day / 7;

        Emulator.choose(14);
        Emulator.waitMenuWithoutGame(4);
        page(50);
        page(51);

        // Daily chart: opens on this week, steps back to week 0 and forward to this week again.
        Emulator.choose(52);
        Emulator.waitMenuState(52, 10000);
        assertEquals(lastWeek, menu.weekIndex);
        assertTrue(menu.canScrollBack);
        assertFalse(menu.canScrollForward);
        Emulator.press(Emulator.LEFT);
        assertEquals(lastWeek - 1, menu.weekIndex);
        assertTrue(menu.canScrollForward);
        for (int i = 0; i < lastWeek + 1; i++) {
            Emulator.press(Emulator.LEFT);
        }
        assertEquals(0, menu.weekIndex);
        assertFalse(menu.canScrollBack);
        for (int i = 0; i < lastWeek + 2; i++) {
            Emulator.press(Emulator.RIGHT);
            assertTrue("week " + menu.weekIndex, menu.weekIndex <= lastWeek);
        }
        assertEquals(lastWeek, menu.weekIndex);
        assertFalse(menu.canScrollForward);
        Emulator.sleep(300);
        back();

        // Skill chart: category 0 to 2 and back, on this week and the one before.
        Emulator.choose(53);
        Emulator.waitMenuState(53, 10000);
        assertEquals(0, menu.chartCategory);
        assertEquals(lastWeek, menu.weekIndex);
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(2, menu.chartCategory);
        Emulator.press(Emulator.UP);
        assertEquals(1, menu.chartCategory);
        Emulator.press(Emulator.LEFT);
        assertEquals(lastWeek - 1, menu.weekIndex);
        // The bars are running totals: the week's first day stands for the 7 * (lastWeek - 1)
        // days before it plus its own 10, the last day for 60 more.
        int[] pixels = Emulator.screen();
        int[] bar = new int[320];
        for (int i = 0; i < pixels.length; i++) {
            bar[i % 320] += pixels[i] == 0x91D400 ? 1 : 0;
        }
        int first = 0;
        int last = 319;
        while (first < last && bar[first] == 0) {
            first++;
        }
        while (last > first && bar[last] == 0) {
            last--;
        }
        int before = 70 * (lastWeek - 1);
        assertEquals(bar[first] * (before + 70.0) / (before + 10), bar[last], 3);
        Emulator.sleep(300);
        back();

        // No page failed to paint.
        String log = ExerciseDriver.console.toString();
        int at = log.indexOf("at CalendarScreen.paint");
        assertTrue(at < 0 ? "" : log.substring(Math.max(0, at - 300), at + 100), at < 0);
    }

    /** Opens a page of the statistics menu, shows it a moment and goes back to the menu. */
    private static void page(int itemId) {
        Emulator.choose(itemId);
        Emulator.waitMenuState(itemId, 10000);
        assertEquals(GameMidlet.getText(40), Emulator.menu().rightText);
        Emulator.sleep(300);
        back();
    }

    private static void back() {
        Emulator.press(Emulator.SOFT2);
        Emulator.waitMenuWithoutGame(4);
    }
}
