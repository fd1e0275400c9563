/*
 * Drives battles through the Game helper and checks the outcome in GameConfig.gameState and the
 * BattleCanvas fields. The tests run in name order because c_ starts from the stage text (state 8)
 * that b_ leaves behind. Each of the other tests loads its stage first.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTurnTest {

    @BeforeClass
    public static void startOnce() {
        Game.start();
    }

    @Test
    public void a_theEnemyMovesTowardThePlayerAndAttacks() {
        Game.loadStage(0);
        BattleCanvas battle = Game.battle();
        Game.standAllBy();
        // Once every player unit stands by, nextReady(0) finds none, so endAction passes the turn
        // to the enemy (state 30).
        assertEquals(30, GameConfig.gameState);
        // runEnemy returns to the map cursor (state 14) only when no enemy is ready, so every
        // enemy has acted by then.
        Game.waitFor(() -> GameConfig.gameState == 14);
        int[] enemy = battle.units[1].rows[0];
        int[] unit = battle.units[0].rows[0];
        int distance = TileMap.manhattanDistance(enemy[1], enemy[2], 11, 2);
        assertTrue("the enemy infantry came within its range, " + distance, distance >= 1 && distance <= 2);
        // walk moves the cell flags with the unit, so the enemy's new cell must report side 1.
        assertEquals(1, battle.map.getCellSide(enemy[1], enemy[2]));
        // machine gun (power 5) or grenade (power 10): (13 + power - 7) * 10
        assertTrue("HP " + unit[8], unit[8] == 330 - 110 || unit[8] == 330 - 160);
        // The counter uses the second damage that attack computes for action type 4: 330 - 160
        // leaves 170 HP.
        assertEquals("the player's infantry counters with its grenade", 330 - 160, enemy[8]);
        // the tank and the artillery have no target in their reach and hold
        assertEquals(2, battle.units[1].rows[1][1]);
        assertEquals(1, battle.units[1].rows[2][1]);
        // The infantry was set to 3 after acting, but runEnemy's resetAll makes both sides ready
        // (2) again before state 14.
        assertEquals(2, battle.units[1].rows[0][16]);
    }

    @Test
    public void ab_aUnitWithNoEnemyHoldsInsteadOfTakingTheLastPlan() {
        Game.loadStage(0);
        BattleCanvas battle = Game.battle();
        // A plan of three rows is what walkEnded needs before it attacks with plan[1].
        assertEquals("the infantry plans an attack", 3, battle.planner.planRoute(1, 0).length);
        // Relation 3 stops the player's side counting as an enemy of side 1. It is restored before
        // the assertion, so the change does not outlast this step even if the check fails.
        battle.map.relations[1][0] = 3;
        byte[][] plan = battle.planner.planRoute(1, 1);
        battle.map.relations[1][0] = 1;
        // A single row {5} is not a walk (plan[0][0] is not 0), so runEnemy would call endAction
        // and the tank holds.
        assertArrayEquals(new byte[][]{{5}}, plan);
    }

    /**
     * The tank's AI weighs HP (stat 8) against a limit: mode 9 takes a unit at limit% of its
     * maximum, 7 and 8 a percentage of at least limit. Near, it attacks; beyond its reach, it
     * closes in.
     */
    @Test
    public void ac_valueModesMeasurePercentagesAgainstTheMaximum() {
        Game.loadStage(0);
        BattleCanvas battle = Game.battle();
        int[] tank = battle.units[1].rows[1];
        // With a limit of 50, HP 165 is 50% of 330 for mode 9, and 330 is 100%, at least 50, for
        // modes 7 and 8.
        tank[35] = 50;
        // mode, the row of the player's infantry, its HP
        int[][] cases = {{9, 4, 165}, {9, 8, 165}, {7, 4, 330}, {8, 8, 330}};
        for (int i = 0; i < cases.length; i++) {
            tank[34] = cases[i][0];
            Game.place(0, 0, cases[i][1], 6);
            battle.units[0].rows[0][8] = cases[i][2];
            byte[][] plan = battle.planner.planRoute(1, 1);
            if (cases[i][1] == 4) {
                assertEquals("mode " + cases[i][0] + " attacks", 3, plan.length);
                // plan[1] is an attack (1) on side 0, slot 0, as walkEnded passes it to attack.
                assertArrayEquals(new byte[]{1, 0, 0}, new byte[]{plan[1][0], plan[1][2], plan[1][3]});
            } else {
                // The tank walks to (5, 6). The plan has only two rows, so walkEnded ends its
                // action without attacking.
                assertArrayEquals("mode " + cases[i][0] + " closes in", new byte[][]{{0, 5, 6}, {5, 0, 0}}, plan);
            }
        }
    }

    @Test
    public void b_winningStageZeroLoadsStageOneWithTheParty() {
        Game.loadStage(0);
        BattleCanvas battle = Game.battle();
        // Winning adds 6 experience: 97 + 6 = 103 reaches 100, so gainExperience raises the level
        // to 2 and keeps 3.
        battle.units[0].rows[0][5] = 97;
        Game.winStage();
        Game.waitFor(() -> GameConfig.gameState == 8);
        assertEquals(1, GameConfig.stageNumber);
        assertTrue(battle.levelLoader.resourceText.startsWith("第二关"));
        int[] unit = battle.units[0].rows[0];
        assertEquals(12, unit[1]);
        assertEquals(2, unit[6]);
        assertEquals(97 + 6 - 100, unit[5]);
        assertEquals(360, unit[8]);
        assertEquals(1, battle.units[0].rows[1][6]);
        assertEquals(0, battle.units[0].rows[1][5]);
        assertEquals(2, battle.units[1].rows[0][6]);
    }

    @Test
    public void c_losingEveryUnitEndsTheGameAndTheLeftSoftKeyReturnsToTheTitle() {
        // SELECT on the stage text left by b_ leads to the map cursor.
        Game.press(Game.SELECT);
        Game.waitFor(() -> GameConfig.gameState == 14);
        Game.loseStage();
        assertEquals(0, Game.battle().unitAlive[0]);
        Game.press(Game.SELECT);
        assertEquals(7, GameConfig.gameState);
        Game.press(Game.SOFT1);
        assertEquals(3, GameConfig.gameState);
    }

    @Test
    public void d_winningTheLastStageEndsTheGame() {
        Game.loadStage(1);
        Game.winStage();
        // endAction looks for the resource of stage 2. It finds none, so the game ends (state 7)
        // instead of loading.
        assertEquals(7, GameConfig.gameState);
        Game.press(Game.SOFT1);
        assertEquals(3, GameConfig.gameState);
    }
}
