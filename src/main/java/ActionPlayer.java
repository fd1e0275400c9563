/*
 * Drives one battle action. startAction stores the participants, and buildSteps applies every stat
 * change at once and picks a step list. After that, each tick draws with drawStep and steps with
 * advance, and the action is over when advance returns 0. drawStep only renders the current step,
 * while advance moves stepPointer, frameIndex, frameTick and stepIndex. Step 4 ends only after
 * drawStep has stored drawPopup's result in popupDone, so drawStep must run before advance on each
 * tick. Positions are read from each Actor's rows, with TileMap.mapOffsetY added to y.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays one battle action as a list of step codes in stepTypes. Codes 1 and 2 run the frame
 * animation, 3 flags row[18] for a few ticks, 4 shows a popup, 5 moves to the next actor, 6
 * reports a defeat and 0 ends the list. stepPointer selects the step, and stepIndex selects the
 * entry in actorSides and actorSlots.
 */
public final class ActionPlayer {
    /**
     * Indexed by side; actorSides, sourceSide and targetSide pick an entry here.
     */
    public Actor[] actors;
    /**
     * Frames of the step 1 and 2 animation; when null, those steps still wait frameDelay + 1 ticks
     * before moving on.
     */
    public Image[] frameImages;
    public int frameIndex;
    /**
     * advance counts frameTick from 0 up to frameDelay before changing frame, so each frame stays
     * for frameDelay + 1 = 4 calls.
     */
    public int frameDelay = 3;
    /**
     * Shared by the animation and the step 3 countdown; each leaves it at 0 when its step ends,
     * which the next step relies on.
     */
    public int frameTick;
    public int sourceSide;
    public int targetSide;
    public int sourceSlot;
    public int targetSlot;
    /**
     * Used only by action 6, as the slot on targetSide that takes the damage.
     */
    public int secondSlot;
    public int firstEffect;
    public int secondEffect;
    /**
     * Read by stepIndex for the popup and by index 0 and 1 in buildSteps; actions 4 and 5 can read
     * index 1 of both this and mpCosts.
     */
    public int[] damageValues;
    public int[] mpCosts;
    /**
     * Selects the step list built in buildSteps, 1 to 6; action 6 also changes drawing and
     * positions in drawStep and advance.
     */
    public int actionType;
    public int secondSlotY;
    public int secondSlotX;
    /**
     * Parallel to actorSlots: entry stepIndex names the actor whose step is playing, and step 5
     * moves to the next entry.
     */
    public int[] actorSides;
    public int[] actorSlots;
    public int[] effectTypes;
    public int[] stepTypes;
    public int stepIndex;
    public int stepPointer;
    /**
     * Set only in drawStep from drawPopup and read in advance; advance never clears it.
     */
    public boolean popupDone;
    /**
     * Side and slot of the defeated actor, recorded when advance returns 6.
     */
    public int lastSide;
    public int lastSlot;

    public ActionPlayer() {
    }

    public ActionPlayer(Actor[] actors, Image[] frameImages, Image iconImage) {
        this.actors = actors;
        this.frameImages = frameImages;
    }

    /**
     * Steps 0, 5 and 6 draw nothing. For action 6, steps 1 to 4 first call drawRow on targetSide
     * for secondSlot, which advance has moved onto targetSlot's position.
     */
    public final void drawStep(Graphics g) {
        switch (this.stepTypes[this.stepPointer]) {
            case 1:
            case 2:
                if (this.actionType == 6) {
                    this.actors[this.targetSide].drawRow(g, this.targetSide, this.secondSlot);
                }
                if (this.frameImages != null) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT; x is row[4] + 3 and y is row[3]
                    // plus TileMap.mapOffsetY, so the frame moves with the map's vertical shift.
                    g.drawImage(this.frameImages[this.frameIndex],
                            this.actors[this.actorSides[this.stepIndex]].rows[this.actorSlots[this.stepIndex]][4] + 3,
                            this.actors[this.actorSides[this.stepIndex]].rows[this.actorSlots[this.stepIndex]][3]
                                    + TileMap.mapOffsetY,
                            20);
                }
                break;
            case 3:
                if (this.actionType == 6) {
                    this.actors[this.targetSide].drawRow(g, this.targetSide, this.secondSlot);
                }
                break;
            case 4:
                if (this.actionType == 6) {
                    this.actors[this.targetSide].drawRow(g, this.targetSide, this.secondSlot);
                }
                // Reads damageValues[stepIndex], so after step 5 the popup shows the second value
                // against the second entry.
                this.popupDone = this.actors[this.actorSides[this.stepIndex]].drawPopup(g,
                        this.actorSlots[this.stepIndex], this.damageValues[this.stepIndex], true);
        }
    }

    /**
     * Codes outside 0 to 6 return -1 without moving. Returning 6 does not move stepPointer, so
     * each later call returns 6 again until startAction starts a new action.
     */
    public final int advance() {
        switch (this.stepTypes[this.stepPointer]) {
            case 0:
                // Rewinding stepPointer lets a later call replay from the start, but stepIndex
                // stays as it is.
                this.stepPointer = 0;
                return 0;
            case 1:
            case 2:
                // While animating, action 6 keeps secondSlot at targetSlot's row[3] and row[4] on
                // every tick; step 4 puts it back.
                if (this.actionType == 6) {
                    this.actors[this.targetSide].rows[this.secondSlot][3] = this.actors[this.targetSide].rows[this.targetSlot][3];
                    this.actors[this.targetSide].rows[this.secondSlot][4] = this.actors[this.targetSide].rows[this.targetSlot][4];
                }
                // Example: with frameDelay 3 and three frames, frames 0, 1 and 2 each last 4
                // calls, and the twelfth call moves to the next step with frameIndex and frameTick
                // back at 0.
                if (this.frameTick == this.frameDelay) {
                    this.frameTick = 0;
                    if (this.frameImages != null && this.frameIndex < this.frameImages.length - 1) {
                        ++this.frameIndex;
                    } else {
                        ++this.stepPointer;
                        this.frameIndex = 0;
                    }
                } else {
                    ++this.frameTick;
                }
                return -1;
            case 3:
                if (this.actionType == 6) {
                    // A shakeStarted of 0 means the step has not begun. The first call sets row[18]
                    // to 1, and six more calls clear it. Action 6 applies this to the second slot
                    // (stepIndex + 1).
                    if (Actor.shakeStarted == 0) {
                        Actor.shakeStarted = 1;
                        // Action 6 has no step 5, so stepIndex is still 0 here and stepIndex + 1
                        // is the secondSlot entry built in buildSteps. Actor.shakeStarted is
                        // static, so the flag is shared by every Actor rather than kept per actor.
                        this.actors[this.actorSides[this.stepIndex + 1]].frameCounter = 0;
                        this.actors[this.actorSides[this.stepIndex + 1]].rows[this.actorSlots[this.stepIndex + 1]][18] = 1;
                    } else {
                        ++this.frameTick;
                        if (this.frameTick == 6) {
                            this.frameTick = 0;
                            Actor.shakeStarted = 0;
                            this.actors[this.actorSides[this.stepIndex + 1]].rows[this.actorSlots[this.stepIndex + 1]][18] = 0;
                            ++this.stepPointer;
                        }
                    }
                } else if (Actor.shakeStarted == 0) {
                    Actor.shakeStarted = 1;
                    this.actors[this.actorSides[this.stepIndex]].frameCounter = 0;
                    this.actors[this.actorSides[this.stepIndex]].rows[this.actorSlots[this.stepIndex]][18] = 1;
                } else {
                    ++this.frameTick;
                    if (this.frameTick == 6) {
                        this.frameTick = 0;
                        Actor.shakeStarted = 0;
                        this.actors[this.actorSides[this.stepIndex]].rows[this.actorSlots[this.stepIndex]][18] = 0;
                        ++this.stepPointer;
                    }
                }
                return -1;
            case 4:
                // popupDone comes from the drawStep call on this tick or an earlier one.
                if (this.popupDone) {
                    ++this.stepPointer;
                    // secondSlotY and secondSlotX hold the second slot's own row[3] and row[4],
                    // saved in buildSteps. This puts the second slot back where it was.
                    if (this.actionType == 6) {
                        this.actors[this.targetSide].rows[this.secondSlot][3] = this.secondSlotY;
                        this.actors[this.targetSide].rows[this.secondSlot][4] = this.secondSlotX;
                        return -1;
                    }
                } else {
                    return -1;
                }
                // Other actions reach the final return -1, so finishing step 4 still reports -1.
                break;
            case 5:
                ++this.stepPointer;
                // The bound keeps stepIndex at most actorSlots.length; each list holds at most one
                // 5, so stepIndex only goes from 0 to 1.
                if (this.stepIndex < this.actorSlots.length) {
                    ++this.stepIndex;
                }
                return 5;
            case 6:
                // Action 6 names the damaged secondSlot rather than entry stepIndex, which would
                // be targetSlot.
                if (this.actionType == 6) {
                    this.lastSide = this.targetSide;
                    this.lastSlot = this.secondSlot;
                } else {
                    this.lastSide = this.actorSides[this.stepIndex];
                    this.lastSlot = this.actorSlots[this.stepIndex];
                }
                return 6;
        }
        return -1;
    }

    /**
     * Resets stepIndex, stepPointer and frameIndex but not frameTick or popupDone, and returns
     * buildSteps' two counts: index 0 for the first entry and index 1 for the second.
     */
    public final int[] startAction(int sourceSide, int sourceSlot, int targetSide, int targetSlot,
                                   int secondSlot, int firstEffect, int secondEffect, int[] damageValues,
                                   int[] mpCosts, int actionType) {
        this.sourceSide = sourceSide;
        this.targetSide = targetSide;
        this.sourceSlot = sourceSlot;
        this.targetSlot = targetSlot;
        this.secondSlot = secondSlot;
        this.firstEffect = firstEffect;
        this.secondEffect = secondEffect;
        this.damageValues = damageValues;
        this.actionType = actionType;
        this.stepIndex = 0;
        this.stepPointer = 0;
        this.frameIndex = 0;
        this.mpCosts = mpCosts;
        return this.buildSteps();
    }

    /**
     * Applies every stat change at once, before any step plays: damageValues come off row[8] and
     * mpCosts off row[9]. If row[8] is at or below 0, the list ends with step 6; otherwise
     * it ends with 0. Each count is row[22] / 100, doubled on defeat. Division comes first, so 250
     * gives 2, or 4 on defeat.
     */
    private int[] buildSteps() {
        // Stays {0, 0} for action types outside 1 to 6, and stepTypes, actorSides and actorSlots
        // then keep the previous action's arrays.
        int[] experience = new int[2];
        switch (this.actionType) {
            case 1:
                this.actorSides = new int[]{this.targetSide};
                this.actorSlots = new int[]{this.targetSlot};
                this.effectTypes = new int[]{this.firstEffect};
                // Example: target row[8] 30 and damageValues[0] 35 leave -5, so the list is
                // {firstEffect, 3, 4, 6}; with row[22] 120 the count is 120 / 100 * 2 = 2.
                this.actors[this.targetSide].rows[this.targetSlot][8] = this.actors[this.targetSide].rows[this.targetSlot][8] - this.damageValues[0];
                this.actors[this.sourceSide].rows[this.sourceSlot][9] = this.actors[this.sourceSide].rows[this.sourceSlot][9] - this.mpCosts[0];
                if (this.actors[this.targetSide].rows[this.targetSlot][8] <= 0) {
                    this.stepTypes = new int[]{this.effectTypes[0], 3, 4, 6};
                    experience[0] = this.actors[this.targetSide].rows[this.targetSlot][22] / 100 * 2;
                } else {
                    this.stepTypes = new int[]{this.effectTypes[0], 3, 4, 0};
                    experience[0] = this.actors[this.targetSide].rows[this.targetSlot][22] / 100;
                }
                break;
            // Action 2 takes exactly the same path as action 1.
            case 2:
                this.actorSides = new int[]{this.targetSide};
                this.actorSlots = new int[]{this.targetSlot};
                this.effectTypes = new int[]{this.firstEffect};
                this.actors[this.targetSide].rows[this.targetSlot][8] = this.actors[this.targetSide].rows[this.targetSlot][8] - this.damageValues[0];
                this.actors[this.sourceSide].rows[this.sourceSlot][9] = this.actors[this.sourceSide].rows[this.sourceSlot][9] - this.mpCosts[0];
                if (this.actors[this.targetSide].rows[this.targetSlot][8] <= 0) {
                    this.stepTypes = new int[]{this.effectTypes[0], 3, 4, 6};
                    experience[0] = this.actors[this.targetSide].rows[this.targetSlot][22] / 100 * 2;
                } else {
                    this.stepTypes = new int[]{this.effectTypes[0], 3, 4, 0};
                    experience[0] = this.actors[this.targetSide].rows[this.targetSlot][22] / 100;
                }
                break;
            case 3:
                this.actorSides = new int[]{this.targetSide};
                this.actorSlots = new int[]{this.targetSlot};
                this.effectTypes = new int[]{this.firstEffect};
                // No damage is applied to the target and there is no step 3, so experience stays
                // {0, 0}.
                this.stepTypes = new int[]{this.effectTypes[0], 4, 0};
                this.actors[this.sourceSide].rows[this.sourceSlot][9] = this.actors[this.sourceSide].rows[this.sourceSlot][9] - this.mpCosts[0];
                break;
            // Two phases. The source takes damageValues[1] and gets its own steps only if the
            // target survives. mpCosts[1] comes off the target's row[9] either way.
            case 4:
                this.actorSides = new int[]{this.targetSide, this.sourceSide};
                this.actorSlots = new int[]{this.targetSlot, this.sourceSlot};
                this.effectTypes = new int[]{this.firstEffect, this.secondEffect};
                this.actors[this.targetSide].rows[this.targetSlot][8] = this.actors[this.targetSide].rows[this.targetSlot][8] - this.damageValues[0];
                this.actors[this.sourceSide].rows[this.sourceSlot][9] = this.actors[this.sourceSide].rows[this.sourceSlot][9] - this.mpCosts[0];
                this.actors[this.targetSide].rows[this.targetSlot][9] = this.actors[this.targetSide].rows[this.targetSlot][9] - this.mpCosts[1];
                if (this.actors[this.targetSide].rows[this.targetSlot][8] <= 0) {
                    this.stepTypes = new int[]{this.effectTypes[0], 3, 4, 6};
                    experience[0] = this.actors[this.targetSide].rows[this.targetSlot][22] / 100 * 2;
                } else {
                    experience[0] = this.actors[this.targetSide].rows[this.targetSlot][22] / 100;
                    this.actors[this.sourceSide].rows[this.sourceSlot][8] = this.actors[this.sourceSide].rows[this.sourceSlot][8] - this.damageValues[1];
                    if (this.actors[this.sourceSide].rows[this.sourceSlot][8] <= 0) {
                        // Example: a target with row[22] 250 that survives and a source with
                        // row[22] 340 that drops to 0 or below give {2, 6}; a defeated target ends
                        // the list before step 5 and leaves damageValues[1] unread.
                        this.stepTypes = new int[]{this.effectTypes[0], 3, 4, 5, this.effectTypes[1], 3, 4, 6};
                        experience[1] = this.actors[this.sourceSide].rows[this.sourceSlot][22] / 100 * 2;
                    } else {
                        this.stepTypes = new int[]{this.effectTypes[0], 3, 4, 5, this.effectTypes[1], 3, 4, 0};
                        experience[1] = this.actors[this.sourceSide].rows[this.sourceSlot][22] / 100;
                    }
                }
                break;
            // In action 5 the second phase is {secondEffect, 4, 0}, with no step 3 and no defeat
            // check, and the source's row[8] is not changed, so only a popup of damageValues[1]
            // plays for it and experience[1] stays 0.
            case 5:
                this.actorSides = new int[]{this.targetSide, this.sourceSide};
                this.actorSlots = new int[]{this.targetSlot, this.sourceSlot};
                this.effectTypes = new int[]{this.firstEffect, this.secondEffect};
                this.actors[this.targetSide].rows[this.targetSlot][8] = this.actors[this.targetSide].rows[this.targetSlot][8] - this.damageValues[0];
                this.actors[this.sourceSide].rows[this.sourceSlot][9] = this.actors[this.sourceSide].rows[this.sourceSlot][9] - this.mpCosts[0];
                this.actors[this.targetSide].rows[this.targetSlot][9] = this.actors[this.targetSide].rows[this.targetSlot][9] - this.mpCosts[1];
                if (this.actors[this.targetSide].rows[this.targetSlot][8] <= 0) {
                    this.stepTypes = new int[]{this.effectTypes[0], 3, 4, 6};
                    experience[0] = this.actors[this.targetSide].rows[this.targetSlot][22] / 100 * 2;
                } else {
                    this.stepTypes = new int[]{this.effectTypes[0], 3, 4, 5, this.effectTypes[1], 4, 0};
                    experience[0] = this.actors[this.targetSide].rows[this.targetSlot][22] / 100;
                }
                break;
            // Both entries use targetSide, and damage goes to secondSlot. Only a defeat gives a
            // nonzero count.
            case 6:
                this.actorSides = new int[]{this.targetSide, this.targetSide};
                this.actorSlots = new int[]{this.targetSlot, this.secondSlot};
                // A single effect entry is enough, since action 6 has no step 5.
                this.effectTypes = new int[]{this.firstEffect};
                this.actors[this.targetSide].rows[this.secondSlot][8] = this.actors[this.targetSide].rows[this.secondSlot][8] - this.damageValues[0];
                this.actors[this.sourceSide].rows[this.sourceSlot][9] = this.actors[this.sourceSide].rows[this.sourceSlot][9] - this.mpCosts[0];
                if (this.actors[this.targetSide].rows[this.secondSlot][8] <= 0) {
                    this.stepTypes = new int[]{this.effectTypes[0], 3, 4, 6};
                    experience[0] = this.actors[this.targetSide].rows[this.secondSlot][22] / 100 * 2;
                } else {
                    this.stepTypes = new int[]{this.effectTypes[0], 3, 4, 0};
                }
                // Saved after damage on both outcomes, before any advance call overwrites row[3]
                // and row[4] during step 1 or 2.
                this.secondSlotY = this.actors[this.targetSide].rows[this.secondSlot][3];
                this.secondSlotX = this.actors[this.targetSide].rows[this.secondSlot][4];
        }
        return experience;
    }
}
