/*
 * Plans one AI turn for a unit on the world's battle grid. planRoute walks the unit's AI type row
 * and, for step codes 0, 1 and 4, asks scanCandidates or scanCandidatesWithLimit for a plan
 * against each target side whose relation value is 0 to 2; the first plan that is not null wins.
 * Both scanners first pick a target row, then build a plan as rows of action codes: a move, an
 * optional skill use and a closing 5. The scanners also write the shared result field, which is
 * why planRoute clears it before starting. pickTarget and chooseOrder separately draw one action
 * code from the unit's index row.
 */
import java.util.Random;

// 战斗单位的 AI 行动规划。
public final class Planner {

	// 所属的战场画面
	public BattleCanvas world;

	// AI 类型表和行动索引表
	public byte typeRows[][];
	/**
	 * Each row lists candidate action codes. pickTarget selects a row by the acting unit's stat
	 * 32, and chooseOrder draws a random entry from it.
	 */
	public byte indexRows[][];

	// 规划结果
	public byte result[][];

	/**
	 * Leaves every field null, so world, typeRows and indexRows must be assigned before planRoute
	 * or pickTarget runs.
	 */
	public Planner() {
	}

	// 装入 AI 类型表和行动索引表，第四个参数不使用
	public Planner(BattleCanvas world, byte typeRows[][], byte indexRows[][], byte unused[]) {
		// The arrays are kept by reference, so later changes the caller makes to them are seen
		// here.
		this.world = world;
		this.typeRows = typeRows;
		this.indexRows = indexRows;
	}

	// 为第 side 方的第 unit 个单位规划行动。
	// 按 AI 类型表逐项尝试，全部失败则返回只含动作 5 的结果。
	public final byte[][] planRoute(int side, int unit) {
		byte step = 0;
		// Cleared because the scanners leave their last plan in this field. A step code other than
		// 0, 1 or 4 does not touch it, so a plan left over from an earlier call would otherwise
		// end the loop at once.
		result = null;
		// typeRows is indexed by the unit's stat 15, and each entry of that row is a step code
		// tried in order.
		while (step < typeRows[world.units[side].rows[unit][15]].length) {
			try {
				switch (typeRows[world.units[side].rows[unit][15]][step]) {
				case 0:
					// Codes 0 and 1 run the same scan. Mode and param both come from stat 33,
					// comparison comes from stat 34 and limit comes from stat 35.
					for (byte targetSide = 0; targetSide < world.map.relations.length; targetSide++) {
						if (world.map.relations[side][targetSide] < 3 && world.map.relations[side][targetSide] >= 0) {
							// Only sides whose relations[side][targetSide] is 0 to 2 are scanned.
							// Stat 33 is passed as both mode and param.
							result = scanCandidates(side, targetSide, unit, world.units[side].rows[unit][33], world.units[side].rows[unit][33], world.units[side].rows[unit][34], world.units[side].rows[unit][35]);
							if (result != null) {
								// This leaves only the side loop. The first target side that gives
								// a plan ends the step.
								break;
							}
						}
					}
					break;
				case 1:
					for (byte targetSide = 0; targetSide < world.map.relations.length; targetSide++) {
						if (world.map.relations[side][targetSide] < 3 && world.map.relations[side][targetSide] >= 0) {
							result = scanCandidates(side, targetSide, unit, world.units[side].rows[unit][33], world.units[side].rows[unit][33], world.units[side].rows[unit][34], world.units[side].rows[unit][35]);
							if (result != null) {
								break;
							}
						}
					}
					break;
				// Code 4 also passes stat 39, which scanCandidatesWithLimit uses as the multiplier
				// for the reach that tests which targets can be hit.
				case 4:
					for (byte targetSide = 0; targetSide < world.map.relations.length; targetSide++) {
						if (world.map.relations[side][targetSide] < 3 && world.map.relations[side][targetSide] >= 0) {
							result = scanCandidatesWithLimit(side, targetSide, unit, world.units[side].rows[unit][33], world.units[side].rows[unit][33], world.units[side].rows[unit][34], world.units[side].rows[unit][35], world.units[side].rows[unit][39]);
							if (result != null) {
								break;
							}
						}
					}
					break;
				// Any other step code plans nothing, and the loop moves on to the next step.
				default:
					break;
				}
			} catch (RuntimeException e) {
				// A runtime failure inside a step is printed, and the loop goes on to the next
				// step. An example is a zero maximum in a percentage test.
				e.printStackTrace();
			}
			// The first step that yields a plan ends the search, so later steps are never tried.
			if (result != null)
				break;
			step++;
		}
		if (result == null) {
			// Fallback plan with a single row holding 5, the code the scanners use to close a
			// plan. For example, a type row {2, 3} has no handled codes and ends here.
			result = new byte[1][1];
			result[0][0] = 5;
		}
		return result;
	}

	// 按行动索引表为 (side, unit) 针对 (targetSide, targetUnit) 选择一个行动。
	// BattleCanvas.checkSeedA1() 为真时返回 null。
	public final byte[] pickTarget(int targetSide, int targetUnit, int side, int unit) {
		byte action[] = null;
		if (BattleCanvas.checkSeedA1())
			return action;
		// The acting unit's stat 32 picks which row of indexRows holds its candidate action codes.
		byte order[] = indexRows[world.units[side].rows[unit][32]];
		// The arguments change order here: chooseOrder takes the acting side and unit first, then
		// the target.
		action = chooseOrder(side, unit, targetSide, targetUnit, order);
		return action;
	}

	// 在 targetSide 方中选出目标，并求出可对其使用技能的移动位置。
	// mode 为 0 时选距离最近的目标，否则按 comparison 指定的方式比较第 param 项数值，limit 为比较的界限。
	// 有多个可行方案时随机选择其中之一。
	private byte[][] scanCandidates(int side, int targetSide, int unit, int mode, int param, int comparison, int limit) {
		// If the target side's unitAlive flag is not 1, the method returns null, and planRoute
		// goes on to the next side.
		if (world.unitAlive[targetSide] != 1)
			return null;
		int enemyDist[] = new int[world.units[targetSide].rows.length];
		// best stays -1 when no target qualifies, and in that case the method clears result and
		// returns null.
		byte best = -1;
		int threshold = 0;
		byte minRange = 100;
		byte maxRange = -1;
		// Each entry's first two values serve as tile coordinates, both as ringCells indices and
		// as manhattanDistance arguments.
		int reach[][] = world.reachableTiles(world.units[side].rows[unit][1], world.units[side].rows[unit][2], world.units[side].rows[unit][14], 0, 1);            // 可移动到的位置
		// The unit's column 0 selects a unit-type row of skill ids, and each id indexes
		// skillTable.shortTable.
		byte skills[] = world.unitTypes.getByteRow(world.units[side].rows[unit][0]);

		// 统计可用技能的射程范围
		for (byte row = 0; row < skills.length; row++) {
			// minRange starts at 100 and keeps the smallest column 4 value among passing skills.
			// maxRange starts at -1 and keeps the largest column 5 value. For skills (4,5) = (1,2)
			// and (2,3) this gives minRange 1 and maxRange 3. If no skill passes, 100 and -1
			// remain.
			if (world.skillTable.shortTable[skills[row]][0] == 2 && world.skillTable.shortTable[skills[row]][0] == 3 || world.skillTable.shortTable[skills[row]][1] != 8
					|| world.skillTable.shortTable[skills[row]][2] < 0 || world.skillTable.shortTable[skills[row]][3] < 0
					|| world.units[side].rows[unit][world.skillTable.shortTable[skills[row]][6]] < world.skillTable.shortTable[skills[row]][7] || world.skillTable.shortTable[skills[row]][7] == -1) {
				// Only skills that pass the filter reach this point. A skill passes when column 1
				// is not 8, column 2 or 3 is negative, column 7 is -1, or the unit's stat named by
				// column 6 is below column 7.
				if (world.skillTable.shortTable[skills[row]][4] < minRange)
					minRange = (byte) world.skillTable.shortTable[skills[row]][4];
				if (world.skillTable.shortTable[skills[row]][5] > maxRange)
					maxRange = (byte) world.skillTable.shortTable[skills[row]][5];
			}
		}

		// mode and param are both stat 33, so a value of 0 means nearest target. Any other value
		// is also the target column compared below.
		if (mode == 0) {
			// 寻找距离最近的目标
			for (byte row = 0; row < world.units[targetSide].rows.length; row++) {
				if (world.units[targetSide].rows[row][0] < 0)
					continue; // 跳过无效单位
				enemyDist[row] = TileMap.manhattanDistance(world.units[side].rows[unit][1], world.units[side].rows[unit][2], world.units[targetSide].rows[row][1], world.units[targetSide].rows[row][2]);
				// A threshold of 0 means no candidate yet. For example, distances 4, 2 and 5
				// select the second row with threshold 2. This mode does not check whether the
				// target can be hit.
				if (threshold == 0 || enemyDist[row] < threshold) {
					threshold = enemyDist[row];
					best = row;
				}
			}
		} else {
			// 标出从可移动位置能打到的目标
			byte hittable[] = new byte[world.units[targetSide].rows.length];
			for (byte row = 0; row < world.units[targetSide].rows.length; row++) {
				if (world.units[targetSide].rows[row][0] < 0)
					continue; // 跳过无效单位
				// Ring cells outside the map are dropped before marking, so ringCells is only written
				// inside mapRows by mapCols.
				byte ring[][] = world.map.buildRingOffsets(world.units[targetSide].rows[row][1], world.units[targetSide].rows[row][2], maxRange, minRange - 1);
				// Each target gets a fresh grid, so marks from one target never carry over to the
				// next.
				byte ringCells[][] = new byte[world.map.mapRows][world.map.mapCols];
				for (byte pos = 0; pos < ring.length; pos++) {
					if (ring[pos][0] >= 0 && ring[pos][0] < world.map.mapRows && ring[pos][1] >= 0 && ring[pos][1] < world.map.mapCols)
						ringCells[ring[pos][0]][ring[pos][1]] = 1;
				}
				// A single reachable tile inside the ring is enough to mark the target as
				// hittable.
				for (int pos = 0; pos < reach.length; pos++) {
					if (ringCells[reach[pos][0]][reach[pos][1]] == 1) {
						hittable[row] = 1;
						break;
					}
				}
			}

			// From here threshold holds the best value compared so far, with -1 meaning none yet.
			// If no target is hittable, best stays -1.
			threshold = -1;
			switch (comparison) {
			case 1:
				// 数值最大的目标
				for (byte row = 0; row < hittable.length; row++) {
					if (hittable[row] != 1)
						continue;
					// The comparison is strict, so when two targets tie, the earlier row is kept.
					// The other threshold cases work the same way.
					if (threshold == -1 || world.units[targetSide].rows[row][param] > threshold) {
						threshold = world.units[targetSide].rows[row][param];
						best = row;
					}
				}
				break;
			case 0:
				// 数值最小的目标
				for (byte row = 0; row < hittable.length; row++) {
					if (hittable[row] != 1)
						continue;
					if (threshold == -1 || world.units[targetSide].rows[row][param] < threshold) {
						threshold = world.units[targetSide].rows[row][param];
						best = row;
					}
				}
				break;
			case 3:
				// 数值最小的目标，超过 limit 时不选
				for (byte row = 0; row < hittable.length; row++) {
					if (hittable[row] != 1)
						continue;
					if (threshold == -1 || world.units[targetSide].rows[row][param] < threshold) {
						threshold = world.units[targetSide].rows[row][param];
						best = row;
					}
				}
				// For example, a smallest value of 12 with limit 10 drops the target, and no plan
				// is made.
				if (threshold > limit)
					best = -1;
				break;
			case 2:
				// 数值最大的目标，低于 limit 时不选
				for (byte row = 0; row < hittable.length; row++) {
					if (hittable[row] != 1)
						continue;
					if (threshold == -1 || world.units[targetSide].rows[row][param] > threshold) {
						threshold = world.units[targetSide].rows[row][param];
						best = row;
					}
				}
				// For example, a largest value of 8 with limit 10 drops the target.
				if (threshold < limit)
					best = -1;
				break;
			case 4:
				// 数值等于 limit 的目标
				for (byte row = 0; row < hittable.length; row++) {
					if (hittable[row] != 1)
						continue;
					// No threshold is kept here, so the last hittable row with an equal value
					// wins. Case 9 works the same way.
					if (world.units[targetSide].rows[row][param] == limit)
						best = row;
				}
				break;
			case 9:
				// 数值等于自身上限 limit% 的目标
				for (byte row = 0; row < hittable.length; row++) {
					if (hittable[row] != 1)
						continue;
					// Column param + 14 is the maximum, and integer division rounds down. For
					// example, limit 50 with a maximum of 81 needs a value of exactly 40.
					if (world.units[targetSide].rows[row][param] == limit * world.units[targetSide].rows[row][param + 14] / 100)
						best = row;
				}
				break;
			case 8:
				// 百分比最低的目标，不足 limit% 数值时不选
				for (byte row = 0; row < hittable.length; row++) {
					if (hittable[row] != 1)
						continue;
					// The percentage is value * 100 / column param + 14, rounded down, so 30 of
					// 120 gives 25. A zero maximum throws, and planRoute catches the exception.
					if (threshold == -1 || (world.units[targetSide].rows[row][param]) * 100 / world.units[targetSide].rows[row][param + 14] < threshold) {
						threshold = (world.units[targetSide].rows[row][param]) * 100 / world.units[targetSide].rows[row][param + 14];
						best = row;
					}
				}
				// The lowest percentage found must still reach limit. With limit 30, a lowest of
				// 25 leaves no target.
				if (threshold < limit)
					best = -1;
				break;
			case 7:
				// 百分比最高的目标，不足 limit% 上限时不选
				for (byte row = 0; row < hittable.length; row++) {
					if (hittable[row] != 1)
						continue;
					if (threshold == -1 || (world.units[targetSide].rows[row][param]) * 100 / world.units[targetSide].rows[row][param + 14] > threshold) {
						threshold = (world.units[targetSide].rows[row][param]) * 100 / world.units[targetSide].rows[row][param + 14];
						best = row;
					}
				}
				// For example, with limit 50 and a highest percentage of 40, no target is chosen.
				if (threshold < limit)
					best = -1;
				break;
			case 6:
				// 百分比最高的目标
				for (byte row = 0; row < hittable.length; row++) {
					if (hittable[row] != 1)
						continue;
					if (threshold == -1 || (world.units[targetSide].rows[row][param]) * 100 / world.units[targetSide].rows[row][param + 14] > threshold) {
						threshold = (world.units[targetSide].rows[row][param]) * 100 / world.units[targetSide].rows[row][param + 14];
						best = row;
					}
				}
				break;
			case 5:
				// 百分比最低的目标
				for (byte row = 0; row < hittable.length; row++) {
					if (hittable[row] != 1)
						continue;
					if (threshold == -1 || (world.units[targetSide].rows[row][param]) * 100 / world.units[targetSide].rows[row][param + 14] < threshold) {
						threshold = (world.units[targetSide].rows[row][param]) * 100 / world.units[targetSide].rows[row][param + 14];
						best = row;
					}
				}
				break;
			// Any other comparison code leaves best at -1, so no plan is built.
			default:
				break;
			}

		}

		// 确定目标为 best
		if (best >= 0) {
			// Only tiles that can hit the target get a distance here; the rest stay 0 and are
			// skipped.
			int spotDist[] = new int[reach.length];
			// The ring is rebuilt for the chosen target, because the grids made during selection
			// were per target and not kept.
			byte ring[][] = world.map.buildRingOffsets(world.units[targetSide].rows[best][1], world.units[targetSide].rows[best][2], maxRange, minRange - 1);
			byte ringCells[][] = new byte[world.map.mapRows][world.map.mapCols];
			for (byte pos = 0; pos < ring.length; pos++) {
				if (ring[pos][0] >= 0 && ring[pos][0] < world.map.mapRows && ring[pos][1] >= 0 && ring[pos][1] < world.map.mapCols)
					ringCells[ring[pos][0]][ring[pos][1]] = 1;
			}
			// 能打到目标的移动位置，其余记为 -1
			byte spots[][] = new byte[reach.length][2];
			// Tiles outside the ring keep -1 in both values, and the plan loop below skips them.
			for (int pos = 0; pos < reach.length; pos++) {
				spots[pos][0] = -1;
				spots[pos][1] = -1;
				if (ringCells[reach[pos][0]][reach[pos][1]] == 1) {
					spots[pos][0] = (byte) reach[pos][0];
					spots[pos][1] = (byte) reach[pos][1];
				}
			}
			// 每个位置与技能的组合各占一格
			byte plans[][][] = new byte[spots.length * skills.length][][];
			for (int row = 0; row < spots.length; row++) {
				if (spots[row][0] < 0)
					continue;
				spotDist[row] = TileMap.manhattanDistance(spots[row][0], spots[row][1], world.units[targetSide].rows[best][1], world.units[targetSide].rows[best][2]);
				for (byte b = 0; b < skills.length; b++) {
					// Besides the skill filter, the distance must lie within columns 4 to 5 of the
					// skill. The slot in the cell's flags must be at least 31 or equal to unit.
					if ((world.skillTable.shortTable[skills[b]][0] == 2 && world.skillTable.shortTable[skills[b]][0] == 3 || world.skillTable.shortTable[skills[b]][1] != 8
							|| world.skillTable.shortTable[skills[b]][2] < 0 || world.skillTable.shortTable[skills[b]][3] < 0
							|| world.units[side].rows[unit][world.skillTable.shortTable[skills[b]][6]] < world.skillTable.shortTable[skills[b]][7] || world.skillTable.shortTable[skills[b]][7] == -1)
							&& spotDist[row] <= world.skillTable.shortTable[skills[b]][5] && spotDist[row] >= world.skillTable.shortTable[skills[b]][4]
							&& (world.map.getCellSlot(spots[row][0], spots[row][1]) >= 31 || world.map.getCellSlot(spots[row][0], spots[row][1]) == unit)) {
						// Plan layout: row 0 is a move (0, x, y), row 1 uses skill skills[b] on
						// (targetSide, best), and row 2 closes the plan with 5. The result field
						// is overwritten for each match but each slot keeps its own array.
						result = new byte[3][4];
						result[0][0] = 0;
						result[0][1] = spots[row][0];
						result[0][2] = spots[row][1];
						result[1][0] = 1;
						result[1][1] = skills[b];
						result[1][2] = (byte) targetSide;
						result[1][3] = best;
						result[2][0] = 5;
						// Slot row * skills.length + b keeps each tile and skill pair apart. For
						// example, tile 2 with three skills and skill index 1 lands in slot 7.
						plans[row * skills.length + b] = result;
					}
				}
			}
			// 有可行方案时随机选择其中之一
			int pos;
			// Checks whether any slot is filled before drawing, so the random loop below is known
			// to end.
			for (pos = 0; pos < plans.length && plans[pos] == null; pos++) {
			}
			if (pos != plans.length) {
				int pick = -1;
				while (pick == -1 || plans[pick] == null) {
					// The remainder's magnitude is below plans.length, so Math.abs gives 0 to
					// plans.length - 1. Empty slots are drawn again, and a new Random is made for
					// each draw.
					pick = Math.abs((new Random()).nextInt() % plans.length);
				}
				result = plans[pick];
				return result;
			}
		}
		// Reached when there is no target, or when no tile and skill pair fits.
		result = null;
		return result;
	}

	// 与 scanCandidates 相同地选出目标，但用 multi 作为判定可达范围时的移动参数。
	// 选定目标后，移动到离目标最近的位置；
	// 多个位置同样近时按单位的第 42 项决定挑选方式。
	private byte[][] scanCandidatesWithLimit(int side, int targetSide, int unit, int mode, int param, int comparison, int limit, int multi) {
		if (world.unitAlive[targetSide] != 1)
			return null;

		// multi replaces the multiplier of 1 only in this reach, which is used to decide which
		// targets can be hit. The move itself is chosen from the multiplier-1 reach below.
		int reach[][] = world.reachableTiles(world.units[side].rows[unit][1], world.units[side].rows[unit][2], world.units[side].rows[unit][14], 0, multi);
		int enemyDist[] = new int[world.units[targetSide].rows.length];
		int best = -1;
		int threshold = 0;
		byte minRange = 100;
		byte maxRange = -1;
		byte skills[] = world.unitTypes.getByteRow(world.units[side].rows[unit][0]);
		// Uses the same skill filter and range bounds as scanCandidates.
		for (byte row = 0; row < skills.length; row++) {
			if (world.skillTable.shortTable[skills[row]][0] == 2 && world.skillTable.shortTable[skills[row]][0] == 3 || world.skillTable.shortTable[skills[row]][1] != 8
					|| world.skillTable.shortTable[skills[row]][2] < 0 || world.skillTable.shortTable[skills[row]][3] < 0
					|| world.units[side].rows[unit][world.skillTable.shortTable[skills[row]][6]] < world.skillTable.shortTable[skills[row]][7] || world.skillTable.shortTable[skills[row]][7] == -1) {
				if (world.skillTable.shortTable[skills[row]][4] < minRange)
					minRange = (byte) world.skillTable.shortTable[skills[row]][4];
				if (world.skillTable.shortTable[skills[row]][5] > maxRange)
					maxRange = (byte) world.skillTable.shortTable[skills[row]][5];
			}
		}
		// Target selection matches scanCandidates, except that hittability is tested against the
		// multi reach.
		if (mode == 0) {
			// 寻找距离最近的目标
			for (int row = 0; row < world.units[targetSide].rows.length; row++) {
				if (world.units[targetSide].rows[row][0] < 0)
					continue; // 跳过无效单位
				enemyDist[row] = TileMap.manhattanDistance(world.units[side].rows[unit][1], world.units[side].rows[unit][2], world.units[targetSide].rows[row][1], world.units[targetSide].rows[row][2]);
				if (threshold == 0 || enemyDist[row] < threshold) {
					threshold = enemyDist[row];
					best = row;
				}
			}
		} else {
			// 标出从可移动位置能打到的目标
			byte hittable[] = new byte[world.units[targetSide].rows.length];
			for (int pos = 0; pos < hittable.length; pos++)
				hittable[pos] = 0;
			for (int row = 0; row < world.units[targetSide].rows.length; row++) {
				if (world.units[targetSide].rows[row][0] < 0)
					continue;
				byte ring[][] = world.map.buildRingOffsets(world.units[targetSide].rows[row][1], world.units[targetSide].rows[row][2], maxRange, minRange - 1);
				byte ringCells[][] = new byte[world.map.mapRows][world.map.mapCols];
				for (int pos = 0; pos < ring.length; pos++) {
					if (ring[pos][0] >= 0 && ring[pos][0] < world.map.mapRows && ring[pos][1] >= 0 && ring[pos][1] < world.map.mapCols)
						ringCells[ring[pos][0]][ring[pos][1]] = 1;
				}
				for (int pos = 0; pos < reach.length; pos++) {
					// Unlike scanCandidates, reach entries are checked against the map bounds
					// before indexing ringCells.
					if (reach[pos][0] >= 0 && reach[pos][0] < world.map.mapRows && reach[pos][1] >= 0 && reach[pos][1] < world.map.mapCols && ringCells[reach[pos][0]][reach[pos][1]] == 1) {
						hittable[row] = 1;
						break;
					}
				}
			}
			threshold = -1;
			// The comparison codes behave exactly as in scanCandidates, including each limit test
			// and the strict tie rule.
			switch (comparison) {
			case 1:
				// 数值最大的目标
				for (byte row = 0; row < hittable.length; row++) {
					if (hittable[row] != 1)
						continue;
					if (threshold == -1 || world.units[targetSide].rows[row][param] > threshold) {
						threshold = world.units[targetSide].rows[row][param];
						best = row;
					}
				}
				break;
			case 0:
				// 数值最小的目标
				for (byte row = 0; row < hittable.length; row++) {
					if (hittable[row] != 1)
						continue;
					if (threshold == -1 || world.units[targetSide].rows[row][param] < threshold) {
						threshold = world.units[targetSide].rows[row][param];
						best = row;
					}
				}
				break;
			case 3:
				// 数值最小的目标，超过 limit 时不选
				for (byte row = 0; row < hittable.length; row++) {
					if (hittable[row] != 1)
						continue;
					if (threshold == -1 || world.units[targetSide].rows[row][param] < threshold) {
						threshold = world.units[targetSide].rows[row][param];
						best = row;
					}
				}
				if (threshold > limit)
					best = -1;
				break;
			case 2:
				// 数值最大的目标，低于 limit 时不选
				for (byte row = 0; row < hittable.length; row++) {
					if (hittable[row] != 1)
						continue;
					if (threshold == -1 || world.units[targetSide].rows[row][param] > threshold) {
						threshold = world.units[targetSide].rows[row][param];
						best = row;
					}
				}
				if (threshold < limit)
					best = -1;
				break;
			case 4:
				// 数值等于 limit 的目标
				for (byte row = 0; row < hittable.length; row++) {
					if (hittable[row] != 1)
						continue;
					if (world.units[targetSide].rows[row][param] == limit)
						best = row;
				}
				break;
			case 9:
				// 数值等于自身上限 limit% 的目标
				for (byte row = 0; row < hittable.length; row++) {
					if (hittable[row] != 1)
						continue;
					if (world.units[targetSide].rows[row][param] == limit * world.units[targetSide].rows[row][param + 14] / 100)
						best = row;
				}
				break;
			case 8:
				// 百分比最低的目标，不足 limit% 数值时不选
				for (byte row = 0; row < hittable.length; row++) {
					if (hittable[row] != 1)
						continue;
					if (threshold == -1 || (world.units[targetSide].rows[row][param]) * 100 / world.units[targetSide].rows[row][param + 14] < threshold) {
						threshold = (world.units[targetSide].rows[row][param]) * 100 / world.units[targetSide].rows[row][param + 14];
						best = row;
					}
				}
				if (threshold < limit)
					best = -1;
				break;
			case 7:
				// 百分比最高的目标，不足 limit% 上限时不选
				for (byte row = 0; row < hittable.length; row++) {
					if (hittable[row] != 1)
						continue;
					if (threshold == -1 || (world.units[targetSide].rows[row][param]) * 100 / world.units[targetSide].rows[row][param + 14] > threshold) {
						threshold = (world.units[targetSide].rows[row][param]) * 100 / world.units[targetSide].rows[row][param + 14];
						best = row;
					}
				}
				if (threshold < limit)
					best = -1;
				break;
			case 6:
				// 百分比最高的目标
				for (byte row = 0; row < hittable.length; row++) {
					if (hittable[row] != 1)
						continue;
					if (threshold == -1 || (world.units[targetSide].rows[row][param]) * 100 / world.units[targetSide].rows[row][param + 14] > threshold) {
						threshold = (world.units[targetSide].rows[row][param]) * 100 / world.units[targetSide].rows[row][param + 14];
						best = row;
					}
				}
				break;
			case 5:
				// 百分比最低的目标
				for (byte row = 0; row < hittable.length; row++) {
					if (hittable[row] != 1)
						continue;
					if (threshold == -1 || (world.units[targetSide].rows[row][param]) * 100 / world.units[targetSide].rows[row][param + 14] < threshold) {
						threshold = (world.units[targetSide].rows[row][param]) * 100 / world.units[targetSide].rows[row][param + 14];
						best = row;
					}
				}
				break;
			default:
				break;
			}

		}

		// 目标 = best
		if (best >= 0) {
			// 测量每个可移动位置与目标之间的距离
			int moveReach[][] = world.reachableTiles(world.units[side].rows[unit][1], world.units[side].rows[unit][2], world.units[side].rows[unit][14], 0, 1);
			int spotDist[] = new int[moveReach.length];
			for (int pos = 0; pos < moveReach.length; pos++)
				spotDist[pos] = TileMap.manhattanDistance(moveReach[pos][0], moveReach[pos][1],
						world.units[targetSide].rows[best][1], world.units[targetSide].rows[best][2]);
			// nearestDist is stored as a byte, and -1 means unset.
			byte nearestDist = -1;
			byte marks[] = new byte[spotDist.length];
			for (int pos = 0; pos < marks.length; pos++)
				marks[pos] = -1;
			for (int pos = 0; pos < spotDist.length; pos++) {
				// For example, distances 5, 3, 3 and 4 give nearestDist 3.
				if (nearestDist == -1 || spotDist[pos] < nearestDist)
					nearestDist = (byte) spotDist[pos];
			}
			// 最近的位置标为 1
			byte nearestCount = 0;
			for (int pos = 0; pos < spotDist.length; pos++) {
				// With those distances, the second and third tiles are marked 1 and every other
				// tile stays -1.
				if (spotDist[pos] == nearestDist) {
					marks[pos] = 1;
					nearestCount++;
				}
			}
			int chosen = 0;
			// Stat 42 selects how one of the nearest tiles is chosen.
			int moveChoice = world.units[side].rows[unit][42];
			switch (moveChoice) {
			case 0:
				// 在最近的位置中随机选择
				int scan;
				// Checks that some tile is marked before drawing. Only 1 and -1 exist at this
				// point, so the draw keeps to the nearest tiles.
				for (scan = 0; scan < marks.length && marks[scan] == -1; scan++) {
				}
				if (scan != marks.length) {
					do {
						chosen = Math.abs((new Random()).nextInt() % marks.length);
					} while (marks[chosen] == -1);
				}
				break;
			case 1:
				// 最近的位置中地形代码为 0 的降为次选
				for (int pos = 0; pos < marks.length; pos++) {
					// Nearest tiles whose tile code is 0 drop to mark 0, so nearest tiles with any
					// other code are preferred.
					if (world.map.getTileCode(moveReach[pos][0], moveReach[pos][1]) == 0 && marks[pos] == 1)
						marks[pos] = 0;
				}
				// 优先在首选中抽签，没有首选时在次选中抽签
				int coverSpots[] = new int[marks.length];
				int coverCount = 0;
				int openSpots[] = new int[marks.length];
				int openCount = 0;
				// Splits the tile indices into the preferred list (mark 1) and the fallback list
				// (mark 0). Tiles marked -1 go into neither list.
				for (int pos = 0; pos < marks.length; pos++) {
					if (marks[pos] == 1) {
						coverSpots[coverCount++] = pos;
					}
					if (marks[pos] == 0) {
						openSpots[openCount++] = pos;
					}
				}
				// If moveReach is empty, both counts are 0 and the modulo throws, which planRoute
				// catches.
				if (coverCount != 0)
					chosen = coverSpots[Math.abs((new Random()).nextInt() % coverCount)];
				else
					chosen = openSpots[Math.abs((new Random()).nextInt() % openCount)];
				break;
			// Any other value of stat 42 leaves chosen at 0, so the first reachable tile is used.
			default:
				break;
			}
			// A two-row plan: move to the chosen tile, then the closing 5.
			result = new byte[2][3];
			result[0][0] = 0;
			result[0][1] = (byte) moveReach[chosen][0];
			result[0][2] = (byte) moveReach[chosen][1];
			result[1][0] = 5;
		} else
			result = null;
		return result;
	}

	// 从行动候选表中随机选取一个行动（跳过 3）。
	// 选中 1 时再挑选射程覆盖双方距离、且第 9 项数值足够的技能，找不到则行动记为 -1。
	private byte[] chooseOrder(int side1, int unit1, int side2, int unit2, byte options[]) {
		// act[1] stays 0 unless code 1 finds a skill.
		byte act[] = new byte[2];

		// This value is always overwritten below, because the draw never returns 3.
		act[0] = 3;
		int dist = TileMap.manhattanDistance(world.units[side1].rows[unit1][1], world.units[side1].rows[unit1][2], world.units[side2].rows[unit2][1], world.units[side2].rows[unit2][2]);
		int actNo = 0;
		do {
			// options must hold some value other than 3, or this loop never stops. An empty row
			// throws on the zero divisor.
			actNo = Math.abs((new Random()).nextInt() % options.length);
		} while (options[actNo] == 3);                                  // 跳过 3
		act[0] = options[actNo];

		// Only code 1 goes on to look for a skill.
		if (act[0] == 1) {
			byte chosen = -1;
			byte skills[] = world.unitTypes.getByteRow(world.units[side1].rows[unit1][0]);
			for (byte m = 0; m < skills.length; m++) {
				// Besides the shared filter, column 7 must not exceed the unit's stat 9, and dist
				// must lie within columns 4 to 5. For example, dist 2 accepts a skill with range 1
				// to 3 but not one with range 3 to 4.
				if ((world.skillTable.shortTable[skills[m]][0] == 2 && world.skillTable.shortTable[skills[m]][0] == 3 || world.skillTable.shortTable[skills[m]][1] != 8
						|| world.skillTable.shortTable[skills[m]][2] < 0 || world.skillTable.shortTable[skills[m]][3] < 0
						|| world.units[side1].rows[unit1][world.skillTable.shortTable[skills[m]][6]] < world.skillTable.shortTable[skills[m]][7] || world.skillTable.shortTable[skills[m]][7] == -1)
						&& world.skillTable.shortTable[skills[m]][7] <= world.units[side1].rows[unit1][9]
						&& dist >= world.skillTable.shortTable[skills[m]][4] && dist <= world.skillTable.shortTable[skills[m]][5]) {
					// 取最后一个符合的技能
					chosen = m;
				}
			}
			// act[0] becomes -1 when code 1 was drawn but no skill fits the distance and stat
			// test.
			if (chosen == -1)
				act[0] = -1;
			else
				act[1] = skills[chosen];
		}
		return act;
	}
}
