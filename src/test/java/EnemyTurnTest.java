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
        assertEquals(30, GameConfig.gameState);
        Game.waitFor(() -> GameConfig.gameState == 14);
        int[] enemy = battle.units[1].rows[0];
        int[] unit = battle.units[0].rows[0];
        int distance = TileMap.manhattanDistance(enemy[1], enemy[2], 11, 2);
        assertTrue("the enemy infantry came within its range, " + distance, distance >= 1 && distance <= 2);
        assertEquals(1, battle.map.getCellType(enemy[1], enemy[2]));
        // machine gun (power 5) or grenade (power 10): (13 + power - 7) * 10
        assertTrue("HP " + unit[8], unit[8] == 330 - 110 || unit[8] == 330 - 160);
        assertEquals("the player's infantry counters with its grenade", 330 - 160, enemy[8]);
        // the tank and the artillery have no target in their reach and hold
        assertEquals(2, battle.units[1].rows[1][1]);
        assertEquals(1, battle.units[1].rows[2][1]);
        assertEquals(2, battle.units[1].rows[0][16]);
    }

    @Test
    public void b_winningStageZeroLoadsStageOneWithTheParty() {
        Game.loadStage(0);
        BattleCanvas battle = Game.battle();
        battle.units[0].rows[0][5] = 97;
        Game.winStage();
        Game.waitFor(() -> GameConfig.gameState == 8);
        assertEquals(1, GameConfig.stateCode);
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
        assertEquals(7, GameConfig.gameState);
        Game.press(Game.SOFT1);
        assertEquals(3, GameConfig.gameState);
    }
}
