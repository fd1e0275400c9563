/*
 * Drives saving and loading through the title menu of one MIDlet that is started once for the
 * whole class. The tests share game state: a plays a new game into a loss and loads stage 0, and b
 * picks up the battle that a leaves running, wins it and loads stage 1. Tests c and d work on
 * RecordStore2 directly, each on a store name of its own.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order is needed because b starts from the battle that a leaves running (state 14) rather
 * than from the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    @BeforeClass
    public static void startOnce() {
        Game.start();
    }

    @Test
    public void a_afterANewGameLoadingOpensStageZeroAsSaved() {
        Game.newGame();
        Game.loseStage();
        // From the lost stage the left soft key leads back to the title, which load() checks as
        // state 3.
        Game.press(Game.SOFT1);
        // as after a restart of the MIDlet: no placement has been read yet
        Game.battle().levelLoader.robotData = null;
        load();
        assertEquals(0, GameConfig.stageNumber);
        BattleCanvas battle = Game.battle();
        // The first three cells are side 0, slots 0 to 2, and the last three are side 1, so i / 3
        // gives the side and i % 3 the slot: for example, i = 4 is side 1, slot 1 at (2, 6).
        int[][] cells = {{11, 2}, {12, 5}, {12, 8}, {7, 2}, {2, 6}, {1, 9}};
        for (int i = 0; i < cells.length; i++) {
            int[] unit = battle.units[i / 3].rows[i % 3];
            assertEquals(cells[i][0], unit[1]);
            assertEquals(cells[i][1], unit[2]);
            assertEquals(i / 3, battle.map.getCellSide(cells[i][0], cells[i][1]));
            assertEquals(i % 3, battle.map.getCellSlot(cells[i][0], cells[i][1]));
        }
        // loseStage dropped this unit to 1 HP, so 330 shows that the load restored it.
        assertEquals(330, battle.units[0].rows[0][8]);
        assertEquals(1, battle.unitAlive[0]);
        assertEquals(1, battle.unitAlive[1]);
        Game.press(Game.SELECT);
        assertEquals(14, GameConfig.gameState);
    }

    @Test
    public void b_afterStageOneIsReachedLoadingOpensItWithTheParty() {
        // Experience 97 plus 6 for defeating the enemy gives 103, which is level 2 with 3 left
        // over; level 2 HP is 300 + 2 * 30 = 360.
        Game.battle().units[0].rows[0][5] = 97;
        Game.winStage();
        Game.waitFor(() -> GameConfig.gameState == 8);
        Game.press(Game.SELECT);
        Game.loseStage();
        Game.press(Game.SOFT1);
        load();
        assertEquals(1, GameConfig.stageNumber);
        assertTrue(Game.battle().levelLoader.resourceText.startsWith("第二关"));
        int[] unit = Game.battle().units[0].rows[0];
        assertEquals(2, unit[6]);
        assertEquals(3, unit[5]);
        assertEquals(360, unit[8]);
        assertEquals(13, Game.battle().units[0].rows[2][1]);
    }

    @Test
    public void c_readingARecordThatIsNotThereLeavesThingsAsTheyWere() {
        RecordStore2 store = new RecordStore2();
        // A name that was never written opens with 2, while one holding a record opens with 0, as
        // the reset test checks.
        assertEquals(2, store.open("empty"));
        Actor[] units = {new Actor()};
        store.loadActors(units);
        assertEquals(-1, units[0].rows[0][0]);
        assertArrayEquals(new String[2], store.loadStrings());
    }

    @Test
    public void d_resetAfterALoadEmptiesTheStoreAndTheNextSaveLands() throws Exception {
        RecordStore2 store = new RecordStore2();
        store.open("reset");
        store.saveInts(new int[]{7});
        store.loadInts();
        assertEquals(0, store.open("reset"));
        assertEquals(7, store.loadInts()[0]);
        // Resetting right after a load must still leave zero records, and a later save must be
        // readable again.
        store.reset("reset");
        assertEquals(0, store.store.getNumRecords());
        store.saveInts(new int[]{9});
        assertEquals(9, store.loadInts()[0]);
    }

    /** 读取游戏 from the title. */
    private static void load() {
        assertEquals(3, GameConfig.gameState);
        // Right steps the title selection until it reaches index 1.
        while (GameMIDlet.instance.canvas.menuSelection != 1) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.SELECT);
        // State 47 means nothing was found to load.
        assertNotEquals("没有存档 is not shown", 47, GameConfig.gameState);
        Game.waitFor(() -> GameConfig.gameState == 8);
    }
}
