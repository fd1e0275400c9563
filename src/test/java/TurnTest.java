/*
 * Checks the stage 0 battle rules: walking and reach, attacks with their MP cost and
 * counterattack, refused skills, defeat, levelling up, and the passing of the turn. Each test
 * starts by loading stage 0 through loadStage, then sets units up with place or by writing their
 * rows directly, and plays through the key helpers in Game. Expected values come from the stats
 * and damage formula in the class comment.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Stage 0 at level 1: infantry 330 HP, 22 MP, attack 13, defence 7, move 4; artillery 270 HP,
 * 26 MP, attack 15. Damage is (attack + power - defence) * 10: machine gun power 5, grenade 10
 * (cost 3, range 1-2), howitzer 12 (cost 4, range 2-3).
 */
public class TurnTest {

    @BeforeClass
    public static void startOnce() {
        Game.start();
    }

    @Test
    public void aUnitWalksWithinItsReachOnly() {
        // After the load the cursor rests on the player's unit 0 at (11, 2), so SELECT chooses it.
        Game.loadStage(0);
        final BattleCanvas battle = Game.battle();
        Game.press(Game.SELECT);
        assertEquals(31, GameConfig.gameState);
        assertEquals("the chosen unit blinks", 1, battle.units[0].rows[0][20]);
        // beyond the reach, an impassable cell, a friend and an enemy, each four steps away
        int[][] refused = {{11, 7}, {8, 3}, {12, 5}, {7, 2}};
        for (int i = 0; i < refused.length; i++) {
            Game.cursorTo(refused[i][0], refused[i][1]);
            Game.press(Game.SELECT);
            assertEquals(31, GameConfig.gameState);
        }
        Game.cursorTo(9, 2);
        Game.press(Game.SELECT);
        Game.waitFor(() -> GameConfig.gameState == 10);
        int[] unit = battle.units[0].rows[0];
        assertEquals(9, unit[1]);
        assertEquals(2, unit[2]);
        assertEquals(9 * 16, unit[3]);
        assertEquals(2 * 16, unit[4]);
        assertEquals(0, battle.map.getCellSlot(9, 2));
        // The cell the unit left is emptied to slot 63.
        assertEquals(63, battle.map.getCellSlot(11, 2));
        // The action menu lists the unit's skills first, and the machine gun is at index 0.
        assertEquals("机枪", battle.labels[0][0]);
        // Once the walk is finished, the left soft key no longer takes the unit back.
        Game.press(Game.SOFT1);
        assertEquals("a finished walk is not undone", 10, GameConfig.gameState);
    }

    @Test
    public void reachGoesAroundEnemiesAndThroughFriends() {
        Game.loadStage(0);
        BattleCanvas battle = Game.battle();
        Game.place(0, 0, 12, 0);
        Game.place(0, 1, 12, 1);
        Game.place(1, 0, 11, 0);
        // From (12, 0) with 2 points and none spent, (12, 2) is reachable two steps away by
        // passing through the friend's cell. (10, 0) would take two steps only through the enemy
        // at (11, 0); going round by (11, 1) takes three.
        int[][] reach = battle.reachableTiles(12, 0, 2, 0, 1);
        assertTrue(contains(reach, 12, 0));
        assertTrue("past the friend", contains(reach, 12, 2));
        assertTrue(contains(reach, 11, 1));
        assertTrue(contains(reach, 13, 1));
        assertFalse("the friend's own cell", contains(reach, 12, 1));
        assertFalse("the enemy's cell", contains(reach, 11, 0));
        assertFalse("only through the enemy", contains(reach, 10, 0));
        assertEquals(5, reach.length);
        // weights is indexed row * 12 + col, so (12, 0) is index 144, and it holds the 2 points
        // plus 1.
        assertEquals("points left plus one", 3, battle.map.weights[12 * 12]);
        // The path crosses the friend's cell even though the unit can't stop there.
        int[][] path = battle.map.findPath(12, 0, 12, 2);
        assertArrayEquals(new int[][]{{12, 0}, {12, 1}, {12, 2}}, path);
        // one point fewer from points already spent
        assertEquals(2, battle.reachableTiles(12, 0, 2, 1, 1).length);
    }

    @Test
    public void anAttackCostsMpAndTheEnemyCounters() {
        Game.loadStage(0);
        BattleCanvas battle = Game.battle();
        // (8, 2) is next to the enemy infantry at (7, 2), and index 1 is the grenade: (13 + 10 -
        // 7) * 10 = 160 damage, 3 MP.
        Game.walk(11, 2, 8, 2);
        Game.attack(1);
        int[] unit = battle.units[0].rows[0];
        int[] enemy = battle.units[1].rows[0];
        assertEquals(330 - 160, enemy[8]);
        assertEquals(22 - 3, unit[9]);
        // the enemy counters with its grenade, the last of its skills in range
        assertEquals(330 - 160, unit[8]);
        assertEquals(22 - 3, enemy[9]);
        // The unit gets 330 / 100 = 3, and the enemy gets the same from the unit's 330 maximum HP.
        assertEquals("experience: the other's maximum HP / 100, on the placement's 94", 94 + 3, unit[5]);
        assertEquals(3, enemy[5]);
        assertEquals("the unit is done", 3, unit[16]);
        assertEquals(14, GameConfig.gameState);
    }

    @Test
    public void anActionPlaysOutWithoutFrameImages() {
        Game.loadStage(0);
        BattleCanvas battle = Game.battle();
        // An ActionPlayer built without frame images must still carry the attack through to the
        // end.
        battle.player = new ActionPlayer(battle.units, null, null);
        Game.walk(11, 2, 8, 2);
        Game.attack(1);
        assertEquals(14, GameConfig.gameState);
        assertEquals(330 - 160, battle.units[1].rows[0][8]);
        assertEquals(330 - 160, battle.units[0].rows[0][8]);
    }

    @Test
    public void noCounterFromOutOfRange() {
        Game.loadStage(0);
        BattleCanvas battle = Game.battle();
        // The artillery at (10, 2) is three rows from the enemy at (7, 2), within the howitzer's
        // 2-3 range but past the grenade's 1-2.
        Game.place(0, 2, 10, 2);
        Game.walk(10, 2, 10, 2);
        assertEquals("榴弹", battle.labels[0][0]);
        Game.attack(0);
        // (15 + 12 - 7) * 10 = 200 damage, leaving 130.
        assertEquals(330 - (15 + 12 - 7) * 10, battle.units[1].rows[0][8]);
        assertEquals(26 - 4, battle.units[0].rows[2][9]);
        // The artillery keeps its full 270 HP, and the enemy earns no experience, because it could
        // not strike back.
        assertEquals(270, battle.units[0].rows[2][8]);
        assertEquals(0, battle.units[1].rows[0][5]);
    }

    @Test
    public void aSkillWithoutTargetOrMpLeadsNowhere() {
        Game.loadStage(0);
        BattleCanvas battle = Game.battle();
        // The enemy at (7, 2) is four rows off, past every infantry range, so choosing the machine
        // gun is refused.
        Game.walk(11, 2, 11, 2);
        Game.press(Game.SELECT);
        assertEquals("no enemy in range", 10, GameConfig.gameState);
        Game.place(1, 0, 10, 2);
        // 2 MP is one short of the grenade's cost of 3.
        battle.units[0].rows[0][9] = 2;
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        assertEquals("the grenade costs 3", 10, GameConfig.gameState);
        Game.press(Game.UP);
        Game.press(Game.SELECT);
        // State 32 is target choosing, with the cursor moved onto the enemy at row 10; the soft
        // key backs out to the menu and returns the cursor to the unit.
        assertEquals(32, GameConfig.gameState);
        assertEquals(10, battle.map.cursorRow);
        Game.press(Game.SOFT1);
        assertEquals(10, GameConfig.gameState);
        assertEquals(11, battle.map.cursorRow);
    }

    @Test
    public void aDefeatedUnitLeavesTheMap() {
        Game.loadStage(0);
        BattleCanvas battle = Game.battle();
        // The machine gun does (13 + 5 - 7) * 10 = 110 damage, which is more than 100, so this
        // attack defeats the enemy.
        battle.units[1].rows[0][8] = 100;
        Game.walk(11, 2, 8, 2);
        Game.attack(0);
        assertEquals(-1, battle.units[1].rows[0][0]);
        assertEquals(63, battle.map.getCellSlot(7, 2));
        assertEquals("two enemies are left", 1, battle.unitAlive[1]);
        // The defeat doubles the 3 experience to 6, and 94 + 6 = 100 is exactly one level with 0
        // left over.
        assertEquals("a defeat counts double: 94 + 6 is a level", 2, battle.units[0].rows[0][6]);
        assertEquals(0, battle.units[0].rows[0][5]);
        assertEquals("no counter from a defeated unit", 330, battle.units[0].rows[0][8]);
    }

    @Test
    public void aHundredExperienceRaisesTheLevel() {
        Game.loadStage(0);
        BattleCanvas battle = Game.battle();
        int[] unit = battle.units[0].rows[0];
        // 98 + 3 = 101, which is level 2 with 1 left over, while the enemy survives with 220 HP.
        unit[5] = 98;
        Game.walk(11, 2, 8, 2);
        Game.attack(0);
        assertEquals(2, unit[6]);
        assertEquals(1, unit[5]);
        assertEquals(1, battle.levelUpCount);
        // The maxima at level 2: HP 360, MP 24, attack 14 and defence 8.
        assertEquals(300 + 2 * 30, unit[22]);
        assertEquals(20 + 2 * 2, unit[23]);
        assertEquals(12 + 2, unit[24]);
        assertEquals(6 + 2, unit[25]);
    }

    @Test
    public void standingByEndsTheUnitAndTheTurnPassesOnceAllHaveActed() {
        Game.loadStage(0);
        BattleCanvas battle = Game.battle();
        Game.walk(11, 2, 11, 2);
        // standBy reaches the last menu item by pressing up from the first one.
        Game.standBy();
        assertEquals(3, battle.units[0].rows[0][16]);
        assertEquals(14, GameConfig.gameState);
        // The cursor is still on the unit that stood by, and choosing it again is refused.
        Game.press(Game.SELECT);
        assertEquals("a unit that has acted can't be chosen", 14, GameConfig.gameState);
        // Once the last ready unit stands by, the enemy's turn (state 30) starts at once; the
        // player's turn then returns with every unit set back to status 2.
        Game.standAllBy();
        assertEquals("all have acted: the enemy's turn", 30, GameConfig.gameState);
        Game.waitFor(() -> GameConfig.gameState == 14);
        for (int i = 0; i < 3; i++) {
            assertEquals("ready again", 2, battle.units[0].rows[i][16]);
        }
    }

    /**
     * A linear scan over the cell list that reachableTiles returns.
     */
    private static boolean contains(int[][] cells, int row, int col) {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i][0] == row && cells[i][1] == col) {
                return true;
            }
        }
        return false;
    }
}
