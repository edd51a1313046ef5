/*
 * Loads the match's objects from a binary stream, then animates, places and draws them each frame
 * and runs the ball's physics. Static arrays and references (objects, drawOrder, ball, the
 * markers, overlay and popup) are shared by all instances and by Unit. The static flight state
 * (ballState, the direction vector, the two drags, skidding, landingStale and the trail arrays)
 * describes only the ball. launchTowards, bounce, glideTo and placeBall set a mode and velocities,
 * and tickLogic then applies walls, gravity and friction to the ball's velocity. move adds
 * velocity to position, detects the ball leaving play and refreshes the five-step trail through
 * predictTrajectory.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Base object for every loaded record. Records of type 0 and 1 are created as Unit, so every cast
 * to Unit here depends on the type field.
 */
public class Actor {

	/**
	 * objectCount is the length of both arrays; load only allocates drawOrder and does not fill
	 * it.
	 */
	public static int objectCount;
	public static Actor[] objects;
	public static int visibleCount;
	public static Actor[] drawOrder;

	/**
	 * Each of these is the last matching record read by load. ball comes from type 2, the first
	 * three type 4 records become playerMarker, targetMarker and overlay in that order, and popup
	 * comes from type 5.
	 */
	public static Actor ball;
	public static Actor playerMarker;
	public static Actor targetMarker;
	public static Actor overlay;
	public static Actor popup;

	/**
	 * index is the object's position in objects.
	 */
	public int index;
	/**
	 * The bounds are offsets from posX/posY, because load subtracts the position, so
	 * updateScreenPosition adds them to screenX/screenY.
	 */
	public int boundLeft;
	public int boundTop;
	public int boundRight;
	public int boundBottom;
	/**
	 * Group 0 objects are placed in the world, group 1 is used for type 3, and all others keep the
	 * default 3.
	 */
	public int group = 3;
	public int type;
	/**
	 * setAnimation and updateAnimation both dereference animation, so it must be set before either
	 * runs.
	 */
	public Sprite animation;

	/* Current animation state */
	protected int animId;
	protected boolean looping = true;
	/**
	 * finished becomes true when the last part ends, even for a looping animation.
	 */
	protected boolean finished;
	/**
	 * frameIndex is the part number inside animId, while currentFrame is the sprite part id that
	 * getPartIndex returns for it and that draw passes to drawFrame.
	 */
	protected int frameIndex;
	public int currentFrame;
	/**
	 * frameTime counts the calls since the current part began.
	 */
	protected int frameTime;
	protected boolean flipX;
	protected boolean flipY;

	protected int screenX;
	protected int screenY;
	public boolean visible;

	/**
	 * shadowX and shadowY are the ball's ground point projected with z 0, written by
	 * updateScreenPosition and read by draw for the overlay.
	 */
	public static int shadowX;
	public static int shadowY;

	/**
	 * stuckFrames counts skidding frames in mode 0 and returns to 0 after every fifth frame.
	 */
	public static int stuckFrames = 0;
	/**
	 * While either flag is true, draw returns early for the ball, so neither the ball nor its
	 * shadow is drawn.
	 */
	public static boolean keeperHolding = false;
	public static boolean throwInHeld = false;

	/* Movement */
	public int posX;
	public int posY;
	public int posZ;

	/**
	 * The prev fields hold the position from before the last move. They let ghost mode undo a step
	 * and let isBetween test whether the ball passed its predicted point.
	 */
	public int prevX;
	public int prevY;
	public int prevZ;

	/**
	 * outOfPlayFrames is a signed counter: positive values count frames inside a goal, and
	 * negative values count frames out of play elsewhere.
	 */
	private static int outOfPlayFrames;

	/**
	 * move adds the velocity to the position once per call.
	 */
	public int velX;
	public int velY;
	public int velZ;

	/**
	 * frictionX and frictionY are deducted from velocity each step and are rebuilt by
	 * updateFriction from the direction and a drag. gravity is subtracted from velZ.
	 */
	protected int frictionX;
	protected int frictionY;
	protected int gravity;

	/**
	 * ballState is the ball's motion mode. launchTowards sets it to its motion argument, bounce
	 * sets 3, glideTo and beginFollow set 7, and 6 means at rest, set by placeBall or once all
	 * velocity reaches zero.
	 */
	protected static int ballState = 6;
	/**
	 * When landingStale is true, tickLogic calls predictLanding, which clears it.
	 */
	protected static boolean landingStale = false;
	/**
	 * The direction is a unit vector scaled by 256, and friction is always applied along it.
	 */
	protected static int directionX = 0;
	protected static int directionY = 0;
	/**
	 * groundDrag is used while posZ is 0 or below and airDrag while the ball is above the ground.
	 * Both are projected onto the direction by updateFriction.
	 */
	protected static int groundDrag = 0;
	protected static int airDrag = 0;
	/**
	 * Only motion 1 of launchTowards writes targetX and targetY.
	 */
	protected static int targetX = 0;
	protected static int targetY = 0;
	/**
	 * While skidding is true, applyMinFriction enforces a minimum friction magnitude.
	 */
	protected static boolean skidding = true;

	/**
	 * predictedX/Y is the expected landing or resting point of the ball.
	 */
	public int predictedX;
	public int predictedY;

	/**
	 * The trail arrays hold the ball's positions for the next five frames, one per frame, as
	 * computed by predictTrajectory.
	 */
	public static int[] trailX = new int[5];
	public static int[] trailY = new int[5];
	public static int[] trailZ = new int[5];

	/**
	 * timerDeadline is the frame number at which a glide started by glideTo ends.
	 */
	private static long timerDeadline;

	public static final void load(DataInputStream in) throws Exception {
		int flags;
		int outfieldIndex;
		int keeperIndex;
		int markerIndex;
		// Both teams are built before any record is read, so records of type 0 and 1 can be stored
		// straight into their unit arrays.
		Battle.teams = new Battle[2];
		Battle.home = new Battle();
		Battle.away = new Battle();
		Battle.teams[0] = Battle.home;
		Battle.teams[1] = Battle.away;
		// The object list starts with an unsigned count. Each record then holds 2 skipped bytes,
		// a type byte, an animation id, a flag byte (bit 0 flipX, bit 1 flipY), 1 skipped byte,
		// the position as two shorts and four absolute bound shorts.
		objectCount = in.readUnsignedShort();
		objects = new Actor[objectCount];
		drawOrder = new Actor[objectCount];
		outfieldIndex = 0;
		keeperIndex = 0;
		markerIndex = 0;

		for (int i = 0; i < objectCount; i++) {
			int type;
			Actor object;
			in.skipBytes(2);

			// The type byte is read inside the condition, just after the 2 skipped bytes. Only
			// types 0 and 1 become a Unit, which matches the casts in the switch.
			if ((type = in.readUnsignedByte()) == 1 || type == 0) {
				object = new Unit();
			} else {
				object = new Actor();
			}

			objects[i] = object;

			switch (type) {
			case 0 :
				// The first ten type 0 records fill home slots 1 to 10, and the next ten fill
				// away slots 1 to 10 (10 - 9 = 1). Any further type 0 records stay in group 3
				// with no slot.
				if (outfieldIndex < 10) {
					object.group = 0;
					Battle.home.units[outfieldIndex + 1] = (Unit)object;
				} else if (outfieldIndex < 20) {
					object.group = 0;
					Battle.away.units[outfieldIndex - 9] = (Unit)object;
				}
				outfieldIndex++;
				break;

			// The first keeper record fills home slot 0 and the second fills away slot 0. A third
			// would index past the two entries of teams and throw.
			case 1 :
				object.group = 0;
				Battle.teams[keeperIndex].units[0] = (Unit)object;
				keeperIndex++;
				break;

			case 2 :
				object.group = 0;
				ball = object;
				break;

			// Type 3 objects go to group 1 and so keep a fixed screen position.
			case 3 :
				object.group = 1;
				break;

			// Type 4 records after the third only raise the counter and get no static reference.
			case 4 :
				if (markerIndex == 0) {
					playerMarker = object;
				} else if (markerIndex == 1) {
					targetMarker = object;
				} else if (markerIndex == 2) {
					overlay = object;
				}

				object.looping = true;
				markerIndex++;
				break;

			case 5 :
				popup = object;
				break;
			}

			// The rest of the record is read in stream order after the switch, so the switch must
			// not read from the stream.
			object.index = i;
			object.type = type;
			object.animId = in.readUnsignedByte();
			flags = in.readUnsignedByte();
			object.flipX = (flags & 1) != 0;
			object.flipY = (flags & 2) != 0;
			in.skipBytes(1);
			object.posX = in.readShort();
			object.posY = in.readShort();
			// Bounds are stored relative to the position. For example, posX 100 with a left short
			// of 90 gives boundLeft -10.
			object.boundLeft = in.readShort() - object.posX;
			object.boundTop = in.readShort() - object.posY;
			object.boundRight = in.readShort() - object.posX;
			object.boundBottom = in.readShort() - object.posY;

			// Group 0 objects get their screen position from worldToScreen every frame. The others
			// keep their map coordinates as a fixed screen position.
			if (object.group != 0) {
				object.screenX = object.posX;
				object.screenY = object.posY;
			}
		}

		// initTeam runs only after every record is read, so both teams' slots are filled by then.
		Battle.home.initTeam(0);
		Battle.away.initTeam(1);
	}

	/**
	 * The animation restarts from part 0 when reset is true, when the id changes, or whenever the
	 * current id is 127 or 128, which therefore restart on every call.
	 */
	protected final void setAnimation(int newAnim, boolean reset) {
		if (reset || animId != newAnim
				|| animId == 127 || animId == 128) {
			animId = newAnim;
			frameIndex = 0;
			currentFrame = animation.getPartIndex(animId, 0);
			frameTime = 0;
			finished = false;
		}
	}

	/**
	 * Outfield objects (type 0) hold still on animations 127 and 128 while Battle.phase is below
	 * 9.
	 */
	public final void updateAnimation() {
		if (type == 0 && Battle.phase < 9
				&& (animId == 127 || animId == 128)) {
			return;
		}

		frameTime++;

		// A part is shown for its duration, a number of frames.
		if (frameTime >= animation.getPartDuration(animId, frameIndex)) {
			// For example, a part with duration 3 advances on the third call, when frameTime
			// reaches 3.
			frameIndex++;
			// Past the last part, a looping animation wraps to part 0. A non-looping one steps
			// back to its last part and repeats that step on every later call.
			if (frameIndex >= animation.getPartCount(animId)) {
				finished = true;
				if (looping) {
					frameIndex = 0;
				} else {
					frameIndex--;
				}
			}
			currentFrame = animation.getPartIndex(animId, frameIndex);
			frameTime = 0;
		}
	}

	/**
	 * Only group 0 objects are projected from world space. For the ball (type 2), a second
	 * projection at z 0 gives the shadow's point.
	 */
	public final void updateScreenPosition(int cameraX, int cameraY) {
		if (group == 0) {
			Game.worldToScreen(posX, posY, posZ);
			screenX = Game.screenX;
			screenY = Game.screenY;

			if (type == 2) {
				Game.worldToScreen(posX, posY, 0);
				shadowX = Game.screenX;
				shadowY = Game.screenY;
			}
		}

		// Visibility tests the bounding box against a 176 by 220 window at the camera. For
		// example, screenX 200 with bounds -10 and 10 and cameraX 0 fails, since 190 > 176.
		visible = screenX + boundRight >= cameraX && screenX + boundLeft <= cameraX + 176
				&& screenY + boundBottom >= cameraY && screenY + boundTop <= cameraY + 220;
	}

	public final void draw(Graphics g, int cameraX, int cameraY) {
		int frameImage;
		// For the ball, the overlay is drawn first as its shadow: animation 11 below height 3840
		// and 12 from that height up. It is drawn only while posZ > 0.
		if (type == 2) {
			if (keeperHolding || throwInHeld || Unit.isStartingDistribution()) {
				return;
			}

			/* Draw shadow */
			overlay.setAnimation(ball.posZ < 3840 ? 11 : 12, false);
			// overlay is a type 4 object, so its own draw call skips this block and does not
			// recurse.
			overlay.screenX = shadowX;
			overlay.screenY = shadowY;

			if (ball.posZ > 0) {
				overlay.draw(g, cameraX, cameraY);
			}
		}

		int frameX = screenX - cameraX;
		int frameY = screenY - cameraY;

		// The last drawFrame argument is 0 by default, the side's playerIndex for outfield units,
		// and 2 or 130 for the keeper, depending on whether it is holding or distributing.
		frameImage = 0;

		if (type == 0) {
			frameImage += ((Unit)this).side.playerIndex;
		} else if (type == 1) {
			frameImage = 2;
			if (!keeperHolding && !Unit.isStartingDistribution()) {
				frameImage = 130;
			}
		}

		animation.drawFrame(g, frameX, frameY + 0, flipX, flipY, currentFrame, frameImage);

		// Any exception from queueSprite is ignored, so the drawFrame call above has already drawn
		// the sprite.
		try {
			Game.queueSprite(animation.sheet,
					frameX, frameY + 0, flipX, flipY, currentFrame, frameImage);
		} catch (Exception e) {
		}
	}

	public final void drawAttachedTo(Graphics g, int cameraX,
			int cameraY, Unit target) {
		// Draws only for targets whose side has controlMode 0.
		if (target == null || target.side.controlMode != 0) {
			return;
		}

		if (target.visible && target.screenX >= cameraX && target.screenX <= cameraX + 176) {
			/* Target is on-screen, position above/below it */
			screenX = target.screenX;
			// On screen, the marker sits 34 above the target. If that is above the view's top
			// edge, it moves 10 below the target and flips vertically.
			screenY = target.screenY - 34;
			flipX = false;
			flipY = false;

			/* Flip if too close to top edge */
			if (screenY < cameraY + 0) {
				screenY = target.screenY + 10;
				flipY = true;
			}

			// Because reset is true, every call restarts the animation at part 0. A selected
			// target uses 1, or 0 for horizontal arrows, and an unselected one uses 3, or 2.
			if (target.selected) {
				setAnimation(1, true);
			} else {
				setAnimation(3, true);
			}
		} else {
			/* Target is off-screen, show directional arrow at screen edge */
			int deltaX = target.screenX - cameraX - 88;
			// The offsets are measured from the view's centre, 88 and 110 being half of 176 and
			// 220. Ties go to the vertical branch.
			int deltaY = target.screenY - cameraY - 110;

			// For example, a delta of (-100, 40) is horizontally dominant, so the arrow is placed
			// at cameraX + 10 and flipped in x.
			if (Math.abs(deltaY) >= Math.abs(deltaX)) {
				/* Vertically-dominant offset: show vertical arrow at nearest edge */
				screenX = Game.clamp(target.screenX, cameraX + 4, cameraX + 176 - 4);
				flipX = false;

				if (deltaY < 0) {
					screenY = cameraY + 10;
					flipY = true;
				} else {
					screenY = cameraY + 220 - 10;
					flipY = false;
				}

				if (target.selected) {
					setAnimation(1, true);
				} else {
					setAnimation(3, true);
				}
			} else {
				/* Horizontally-dominant offset: show horizontal arrow at nearest edge */
				screenY = Game.clamp(target.screenY, cameraY + 6, cameraY + 220 - 6);
				flipY = false;

				if (deltaX < 0) {
					screenX = cameraX + 10;
					flipX = true;
				} else {
					screenX = cameraX + 176 - 10;
					flipX = false;
				}

				if (target.selected) {
					setAnimation(0, true);
				} else {
					setAnimation(2, true);
				}
			}
		}

		// visible is forced on because the marker's position was set here rather than by
		// updateScreenPosition.
		visible = true;
		draw(g, cameraX, cameraY);
	}

	public final void move() {
		// The previous position is saved before moving, for the ghost-mode undo and the crossing
		// test below.
		prevX = posX;
		prevY = posY;
		prevZ = posZ;
		posX += velX;
		posY += velY;
		posZ += velZ;

		if (posZ < 0) {
			// Positions never go below the ground.
			posZ = 0;
		}

		// In ghost mode a selected unit that comes within 30720 of the ball has its move undone.
		if (Battle.ghostMode && type == 0 && ((Unit)this).selected) {
			if (Game.isoDistance(ball.posX - posX,
					ball.posY - posY) < 30720) {
				posX = prevX;
				posY = prevY;
				posZ = prevZ;
			}
		}

		if (type == 2) {
			// The ball is out of play past ±135168 in x or ±86016 in y, and this is checked only
			// while Battle.state is 0.
			if (Battle.state == 0 && (posX > 135168 || posX < -135168 ||
					posY > 86016 || posY < -86016)) {
				// focus is the current holder, or lastFocus when nothing is held.
				Unit focus = Unit.holder != null ? Unit.holder : Unit.lastFocus;

				/* Count frames inside a goal (positive) or out of play elsewhere (negative) */
				if (Actor.ballInGoal()) {
					// When the counter changes sign, the first frame only resets it. For example,
					// -3 becomes 0, then 1, then 2, which triggers.
					if (Actor.outOfPlayFrames < 0) {
						Actor.outOfPlayFrames = 0;
					} else {
						Actor.outOfPlayFrames++;
					}
				} else if (Actor.outOfPlayFrames > 0) {
					Actor.outOfPlayFrames = 0;
				} else {
					Actor.outOfPlayFrames--;
				}

				// A goal needs two frames. At positive x the active team scores, except that in
				// matchPhase 99 the match ends instead; at negative x the other team scores.
				if (Actor.outOfPlayFrames >= 2) {
					if (posX > 0) {
						if (Game.matchPhase == 99) {
							Battle.matchOver = true;
						} else {
							Battle.setState(1, 1 - Battle.activeTeam, 0, 0);
							Battle.teams[Battle.activeTeam].score++;
							Game.updateScoreImage();
							Game.recordResult(Battle.activeTeam);
							Battle.teams[Battle.activeTeam].addMomentum(20);
							Battle.teams[1 - Battle.activeTeam].startCooldown(30);
						}
					} else {
						Battle.setState(1, Battle.activeTeam, 0, 0);
						Battle.teams[1 - Battle.activeTeam].score++;
						Game.updateScoreImage();
						Game.recordResult(1 - Battle.activeTeam);
						Battle.teams[1 - Battle.activeTeam].addMomentum(20);
						Battle.teams[Battle.activeTeam].startCooldown(30);
					}
				} else if (Game.matchPhase != 99 && outOfPlayFrames <= -2) {
					// The end lines are chosen by focus's attack direction. Crossing the line
					// opposite that direction gives state 5 at x ±134400, with y by the sign of
					// posY.
					if (focus.side.attacksRight ? (posX < -135168) : (posX > 135168)) {
						Battle.setState(5, 1 - focus.side.playerIndex,
								focus.side.attacksRight ? -134400 : 134400,
								posY <= 0 ? -85248 : 85248);
						Game.worldToScreen(posX, posY, 0);
						Game.setCameraTarget(false,
								Game.screenX, Game.screenY, 1, -1);
					} else if (focus.side.attacksRight ? (posX > 135168)
							: (posX < -135168)) {
						// Crossing the end line in the attack direction gives state 4 at x
						// ±119552, with y ±10240 by the ball's side.
						Battle.setState(4, 1 - focus.side.playerIndex,
								focus.side.attacksRight ? 119552 : -119552,
								ball.posY > 0 ? 10240 : -10240);
						Game.worldToScreen(posX, posY, 0);
						Game.setCameraTarget(false,
								Game.screenX, Game.screenY, 1, -1);
					} else if (posY > 86016 || posY < -86016) {
						// A side line gives state 3 at the same x and a y just outside the line.
						// In each of these cases the camera targets the ball's ground point.
						Battle.setState(3, 1 - focus.side.playerIndex,
								posX, posY <= 0 ? -87040 : 87552);
						Game.worldToScreen(posX, posY, 0);
						Game.setCameraTarget(false,
								Game.screenX, Game.screenY, 1, -1);
					}
				}
			} else {
				// The counter resets whenever the ball is in play or the state is not 0.
				Actor.outOfPlayFrames = 0;
			}

			// In mode 0, once the ball passes its predicted point between the last two positions,
			// it starts skidding and the landing is recomputed.
			if (ballState == 0 && !skidding && Game.isBetween(predictedX,
					predictedY, posX, posY, prevX, prevY)) {
				skidding = true;
				landingStale = true;
			}

			// The trail is rebuilt after every move of the ball.
			predictTrajectory();
		} else {
			Unit unit = (Unit)this;
			// A unit is clamped back only on the frame it first crosses out from inside, when it
			// is not engaged and state is 0 or phase is 1.
			if ((Battle.state == 0 || Battle.phase == 1)
					&& !unit.engaged && (posX > 135168 || posX < -135168 ||
					posY > 86016 || posY < -86016) && prevX <= 135168 && prevX >= -135168
					&& prevY <= 86016 && prevY >= -86016) {
				posX = Game.clamp(posX, -135168, 135168);
				posY = Game.clamp(posY, -86016, 86016);
				unit.returnToIdle();
			}
		}
	}

	public static final boolean isNearTrailPoint(int x, int y, int point) {
		// Modes 6 (rest) and 7 (glide or follow) have no trail to test, so both queries return
		// false.
		if (ballState == 7 || ballState == 6) {
			return false;
		} else {
			return Game.isNearSegment(x, y, ball.posX, ball.posY,
					Actor.trailX[point], Actor.trailY[point], 1024);
		}
	}

	/**
	 * segment 0 runs from the ball to the first trail point, and segment n runs from point n-1 to
	 * point n, so valid values are 0 to 4.
	 */
	public static final boolean isInsideTrailSegment(int x, int y, int segment) {
		if (ballState == 7 || ballState == 6) {
			return false;
		} else if (segment == 0) {
			return Game.isNearSegment(x, y, ball.posX, ball.posY,
					trailX[0], trailY[0], 1024);
		} else {
			return Game.isNearSegment(x, y, trailX[segment - 1], trailY[segment - 1],
					trailX[segment], trailY[segment], 1024);
		}
	}

	/**
	 * Tests the ball's projected screen point against a fixed screen box, and overwrites
	 * Game.screenX/Y while doing so.
	 */
	public static final boolean ballInGoalMouth() {
		Game.worldToScreen(ball.posX, ball.posY,
				ball.posZ);
		int boxLeft = 1785;
		int boxRight = 1874;
		int boxBottom = 181;
		int boxTop = 113;
		int screenX = Game.screenX;
		int screenY = Game.screenY;

		if (screenX >= boxLeft && screenX <= boxRight && screenY >= boxTop && screenY <= boxBottom) {
			// Two corners of the box are cut by sloped edges. For example, (1800, 171) gives 15*30
			// = 450 < 20*89 = 1780 and is rejected, while (1870, 171) gives 2550 and is accepted.
			if (screenY > 151) {
				if ((screenX - boxLeft) * 30 < (screenY - 151) * 89) {
					return false;
				}
			} else if (screenY < 143 && (screenX - boxLeft) * 30 > (screenY - boxTop) * 89) {
				// Above y 143 the cut is mirrored. For example, (1850, 120) gives 65*30 = 1950 >
				// 7*89 = 623 and is rejected.
				return false;
			}

			return true;
		} else {
			return false;
		}
	}

	public static final boolean ballInGoal() {
		// Matches either end, since |x| must lie strictly between 135168 and 140800, with |y| <
		// 9728 and z < 10240.
		if (Math.abs(ball.posX) > 135168 && Math.abs(ball.posX) < 140800 &&
				ball.posY > -9728 && ball.posY < 9728 && ball.posZ < 10240) {
			return true;
		} else {
			return false;
		}
	}

	public static final boolean ballInFront() {
		// Returns false only when the ball is low, at most 10240 high, and in one of the stated
		// end regions; all other positions return true.
		if (ball.posX > 0) {
			if (ball.posX > 135168 && ball.posZ <= 10240 &&
					(ballInGoal() ? !ballInGoalMouth() : ball.posY < 9728)) {
				return false;
			} else {
				return true;
			}
		} else if (ball.posX >= -140800 && ball.posY <= 9728 && ball.posZ <= 10240) {
			return false;
		} else {
			return true;
		}
	}

	public static final void predictTrajectory() {
		// The preview runs applyGravity and position steps without handleWalls, so the trail
		// ignores walls.
		int localPosX = ball.posX;
		int localPosY = ball.posY;
		int localPosZ = ball.posZ;
		int localVelX = ball.velX;
		int localVelY = ball.velY;
		int localVelZ = ball.velZ;
		int localFrictionX = ball.frictionX;
		int localFrictionY = ball.frictionY;
		int localGravity = ball.gravity;
		boolean localLandingStale = landingStale;
		boolean localSkidding = skidding;

		for (int step = 0; step < 5; step++) {
			// applyGravity also changes velocity, friction, landingStale and skidding. Every one of
			// them is saved above and restored below, so the preview leaves the real state
			// untouched.
			ball.applyGravity();
			ball.posX += ball.velX;
			ball.posY += ball.velY;
			ball.posZ += ball.velZ;

			/* Clamp Z to the ground */
			if (ball.posZ < 0) {
				ball.posZ = 0;
			}

			trailX[step] = ball.posX;
			trailY[step] = ball.posY;
			trailZ[step] = ball.posZ;
		}

		ball.posX = localPosX;
		ball.posY = localPosY;
		ball.posZ = localPosZ;
		ball.velX = localVelX;
		ball.velY = localVelY;
		ball.velZ = localVelZ;
		ball.frictionX = localFrictionX;
		ball.frictionY = localFrictionY;
		ball.gravity = localGravity;
		landingStale = localLandingStale;
		skidding = localSkidding;
	}

	/**
	 * The ball is left at rest in mode 6. predictedX/Y catch up on the next tickLogic.
	 */
	public static final void placeBall(int newX, int newY) {
		ball.posX = newX;
		ball.posY = newY;
		ball.posZ = 0;
		ball.velX = 0;
		ball.velY = 0;
		ball.velZ = 0;
		ballState = 6;
	}

	protected static final void beginFollow(Unit actor) {
		// Keeps gliding until the deadline set by glideTo, then snaps to the actor each frame. The
		// position moves only while state is 0.
		if (Game.frameCounter < timerDeadline) {
			// For example, with a deadline of 100 at frame 96, remaining is 4, so the glide covers
			// a quarter of the gap per frame.
			int remaining = (int)(timerDeadline - Game.frameCounter);
			// setStepFromDir puts an offset of 1024 along the actor's facing into
			// Unit.velX2/velY2, and that offset is where the ball is kept.
			Unit.setStepFromDir(1024, actor.facing);
			glideTo(actor.posX + Unit.velX2 + actor.velX,
					actor.posY + Unit.velY2 + actor.velY, remaining);
		} else {
			// Zero friction in mode 7 makes tickLogic keep the copied velocity unchanged.
			ball.velX = actor.velX;
			ball.velY = actor.velY;
			ball.frictionX = 0;
			ball.frictionY = 0;
			Unit.setStepFromDir(1024, actor.facing);
			if (Battle.state == 0) {
				ball.posX = actor.posX + Unit.velX2;
				ball.posY = actor.posY + Unit.velY2;
			}
			ballState = 7;
		}
	}

	protected static final void beginLanding(Unit actor) {
		// The speed doubles once sprintDribbleSpeed reaches 512: for example, 600 >> 9 is 1,
		// giving 1200, while 400 stays 400. The target is then read from Unit.velX2/velY2.
		Unit.setVelocityScaled(actor.sprintDribbleSpeed << (actor.sprintDribbleSpeed >> 9),
				actor.velX, actor.velY, 0);
		launchTowards(0, actor.posX + Unit.velX2,
				actor.posY + Unit.velY2, 0);
	}

	protected static final void glideTo(int newX, int newY, int duration) {
		// The velocity is the gap divided by duration using integer division, so any remainder is
		// lost and a duration of 0 throws. The glide stays flat while frictions are zero.
		timerDeadline = Game.frameCounter + duration;
		int dx = newX - ball.posX;
		int dy = newY - ball.posY;
		ball.velX = dx / duration;
		ball.velY = dy / duration;
		ball.gravity = 512;
		ball.frictionX = 0;
		ball.frictionY = 0;
		ballState = 7;
	}

	private static void scaleDragByDistance(int baseScale, int dx, int dy) {
		// The multiply runs before the shift: for example, speedScale 256 leaves scale equal to
		// baseScale. Both drags are scaled by scale over dist with truncation.
		int scale = baseScale * Game.speedScale >> 8;
		int dist = Game.isoDistance(dx, dy);
		Actor.groundDrag = Actor.groundDrag * scale / dist;
		Actor.airDrag = Actor.airDrag * scale / dist;
	}

	protected static final void launchTowards(int motion, int targetX,
			int targetY, int targetZ) {
		// Nothing happens when the target is the current position, which also keeps length away
		// from zero.
		if (targetX != ball.posX || targetY != ball.posY) {
			ball.predictedX = targetX;
			ball.predictedY = targetY;
			int dx = targetX - ball.posX;
			int dy = targetY - ball.posY;
			int length;
			// Motions 0 and 1 measure length with sqrtApprox2, and all others use approxDist.
			if (motion != 0 && motion != 1) {
				length = Game.approxDist(dx, dy);
			} else {
				length = Game.sqrtApprox2(dx, dy);
			}
		
			// For example, dx 3000 and dy 4000 with length 5000 give a direction of (153, 204).
			directionX = (dx << 8) / length;
			directionY = (dy << 8) / length;
			// Every launch clears both flags and sets ballState to motion. A motion outside the
			// switch, such as 3, sets only the direction and the mode.
			landingStale = false;
			skidding = false;
			ballState = motion;
		
			switch (motion) {
			case 0:
			case 5:
				ball.gravity = 208;
				Actor.groundDrag = 128;
				Actor.airDrag = 128 + 16;
				int speed;
				if (motion == 0) {
					// Motion 0 adds 8192 to length and scales the drags before the speed is taken;
					// motion 5 does neither.
					length += 8 * 1024;
					Actor.scaleDragByDistance(256, Actor.directionX,
							Actor.directionY);
				}

				// The speed is the square root of length times airDrag over 128, and velZ is a
				// quarter of it.
				speed = Game.sqrtApprox(length * Actor.airDrag >> 7);
				ball.velX = speed * Actor.directionX >> 8;
				ball.velY = speed * Actor.directionY >> 8;
				ball.velZ = speed >> 2;

				// Lifts the ball off the ground so the first gravity step treats it as airborne
				// and uses airDrag.
				if (ball.posZ == 0) {
					ball.posZ = 1;
				}

				Actor.skidding = motion == 5;
				break;

			case 1:
				// Gravity falls linearly with length: 30720 gives 256 and 122880 gives 128.
				ball.gravity = 256 - 128 * (length - 30720) / 92160;
				Actor.groundDrag = 64;
				Actor.airDrag = 64;
				Actor.scaleDragByDistance(256, Actor.directionX,
						Actor.directionY);

				speed = Game.sqrtApprox(8 * length * Actor.airDrag / 3 >> 8);
				ball.velX = speed * Actor.directionX >> 8;
				ball.velY = speed * Actor.directionY >> 8;

				// velZ is solved from speed, drag and gravity so that the arc reaches targetZ.
				// This assumes speed is large enough that the divisor is not zero.
				ball.velZ = (8 * Actor.airDrag * Actor.airDrag
						* (targetZ - ball.posZ >> 8) + ball.gravity * (speed
								* speed >> 8)) / (4 * (Actor.airDrag * speed >> 8));

				// timeToApex and distance estimate where the ball lands, which is stored in
				// targetX/Y.
				int timeToApex = (4 * Actor.airDrag * ball.velZ
						- speed * ball.gravity) / (2 * Actor.airDrag * ball.gravity);

				int distance = length
						+ (speed >> 1) * timeToApex + (Actor.airDrag * timeToApex * timeToApex >> 1);
				Actor.targetX = ball.posX + (distance * Actor.directionX >> 8);
				Actor.targetY = ball.posY + (distance * Actor.directionY >> 8);

				if (ball.posZ == 0) {
					ball.posZ = 1;
				} else {
					// A ball already in the air loses an eighth of its upward speed.
					ball.velZ -= ball.velZ >> 3;
				}

				break;

			case 2:
				// A target within ±9728 in y and at most 10240 high shows the popup for a
				// human-controlled side outside matchPhase 99, and adds momentum.
				if (targetY >= -9728 && targetY <= 9728 && targetZ <= 10240) {
					if (Unit.lastFocus.side.controlMode == 0 && Game.matchPhase != 99) {
						Game.popupState = 0;
						popup.setAnimation(3, true);
					}

					Unit.lastFocus.side.addMomentum(20);
				}

				ball.gravity = 128;
				Actor.groundDrag = 128;
				Actor.airDrag = 128 + 64;

				if (length > 40960) {
					// A length over 40960 loses a quarter: for example, 60000 becomes 45000.
					length -= length >> 2;
				}

				speed = Game.sqrtApprox(32 * length * Actor.airDrag / 7 >> 8);
				ball.velX = speed * Actor.directionX >> 8;
				ball.velY = speed * Actor.directionY >> 8;

				if (ball.posZ == targetZ) {
					// At equal heights velZ comes from gravity and speed alone. Otherwise it is
					// solved from the height gap and negated when the ball is below the target.
					ball.velZ = ball.gravity * speed / Actor.airDrag >> 3;
				} else {
					ball.velZ = (8 * Actor.airDrag * Actor.airDrag
							* (ball.posZ - targetZ >> 8) - ball.gravity * (speed
									* speed >> 8)) / (4 * (Actor.airDrag * speed >> 8));

					if (ball.posZ < targetZ) {
						ball.velZ = -ball.velZ;
					}
				}

				if (ball.posZ == 0) {
					ball.posZ = 1;
				}

				Actor.skidding = true;
				break;

			case 4:
				ball.gravity = 128 * 2;
				Actor.groundDrag = 128 / 2;
				Actor.airDrag = 128 / 2 + 16;
				// gravity is 256 here, so dashSpeed is 8. For example, length 10240 gives (80*64 +
				// 20480) / 16 = 1600.
				int dashSpeed = 2048 / ball.gravity;
				int dashLength = (Actor.airDrag * dashSpeed * dashSpeed + 2
						* length) / (2 * dashSpeed);
				ball.velX = dashLength * Actor.directionX >> 8;
				ball.velY = dashLength * Actor.directionY >> 8;
				ball.velZ = 8 * 128;
				Actor.skidding = true;
			}
		}
	}

	protected static final void deflectFrom(Unit actor) {
		int bounceStrength;
		// Slot 0 takes a random strength from randomRange(64, 96); other slots use 96 of 256.
		if (actor.slot == 0) {
			bounceStrength = Game.randomRange(16 * 4, 16 * 6);
		} else {
			bounceStrength = 16 * 6;
		}

		// Facings other than 0 and 4 reflect x and randomise velY within its own magnitude, while
		// 0 and 4 reflect y.
		if (actor.facing != 0 && actor.facing != 4) {
			bounce(3, actor.posX >> 8, bounceStrength);
			ball.velY = Game.randomRange(-ball.velY, ball.velY);
		} else {
			bounce(2, actor.posY >> 8, bounceStrength);
		}

		int velocity = Game.approxDist(ball.velX, ball.velY);
		Actor.directionX = 0;
		Actor.directionY = 0;

		// A zero horizontal speed leaves the direction at zero, which makes applyFriction zero
		// both velocities.
		if (velocity != 0) {
			Actor.directionX = (ball.velX << 8) / velocity;
			Actor.directionY = (ball.velY << 8) / velocity;
		}

		// The new velZ is between half and all of the horizontal speed.
		ball.velZ = Game.randomRange(velocity >> 1, velocity);
		Game.playSound(3 + 2);
	}

	private static void bounce(int axis,
			int position, int bounceForce) {
		ball.gravity = 192;
		Actor.groundDrag = 64;
		Actor.airDrag = 64 + 16;

		// Axis 1 reflects z, axis 2 reflects y and axis 3 reflects x.
		if (axis == 1) {
			ball.velZ = -ball.velZ;
		} else if (axis == 2) {
			ball.velY = -ball.velY;
		} else if (axis == 3) {
			ball.velX = -ball.velX;
		}

		// The force is out of 256, so 64 keeps a quarter of each velocity component.
		ball.velX = ball.velX * bounceForce >> 8;
		ball.velY = ball.velY * bounceForce >> 8;
		ball.velZ = ball.velZ * bounceForce >> 8;

		int velocity;

		if ((velocity = Game.approxDist(ball.velX, ball.velY)) != 0) {
			Actor.directionX = (ball.velX << 8) / velocity;
			Actor.directionY = (ball.velY << 8) / velocity;
		} else {
			// When horizontal speed is zero, a fixed direction of (16, 16) gives friction a vector
			// to act on.
			Actor.directionX = 16;
			Actor.directionY = 16;
		}

		Actor.ballState = 3;
		Actor.landingStale = true;
		Actor.skidding = true;
	}

	public static final boolean isInsideRect(int x, int y,
			int left, int right, int bottom, int top) {
		// bottom is the upper limit of y and top the lower limit, and both limits are inclusive.
		if (x >= left && x <= right && y <= bottom
				&& y >= top) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean collideWithWall(int axis, int targetAxisA,
			int rangeMin, int rangeMax, int targetAxisB, int axisBMin) {
		int rangeAxis;
		int adjustedX;
		int adjustedY;
		int position;
		int futureX;
		int futureY;
		int futureDepth;

		// axis names the plane's normal: 1 is a z plane, 2 a y plane and 3 an x plane. The other
		// two coordinates become the range coordinate and the span coordinate.
		if (axis == 1) {
			rangeAxis = this.posX;
			adjustedX = this.posY;
			position = this.posZ;
			futureX = this.posX + this.velX;
			futureY = this.posY + this.velY;
			futureDepth = this.posZ + this.velZ;
			if (futureDepth < 0) {
				futureDepth = 0;
			}
		} else if (axis == 2) {
			rangeAxis = this.posX;
			adjustedX = this.posZ;
			position = this.posY;
			futureX = this.posX + this.velX;
			futureY = this.posZ + this.velZ;
			futureDepth = this.posY + this.velY;
			if (futureY < 0) {
				futureY = 0;
			}
		} else {
			rangeAxis = this.posY;
			adjustedX = this.posZ;
			position = this.posX;
			futureX = this.posY + this.velY;
			futureY = this.posZ + this.velZ;
			futureDepth = this.posX + this.velX;
			if (futureY < 0) {
				futureY = 0;
			}
		}

		// A hit needs a strict side now and arriving at or past the plane next step. Starting
		// exactly on the plane returns false.
		if ((position >= targetAxisA || futureDepth < targetAxisA)
				&& (position <= targetAxisA || futureDepth > targetAxisA)) {
			return false;
		} else {
			// The two other coordinates are interpolated at the crossing. Shifting down by 8 first
			// keeps the products in range and drops the low 8 bits. The divisor is never zero,
			// because the two points lie on opposite sides.
			int point = (((rangeAxis >> 8) * (futureDepth - targetAxisA))
					+ ((futureX >> 8) * (targetAxisA - position)))
					/ (futureDepth - position) << 8;
			int pointSpan = (((adjustedX >> 8) * (futureDepth - targetAxisA))
					+ ((futureY >> 8) * (targetAxisA - position)))
					/ (futureDepth - position) << 8;
			// The crossing counts only if the range coordinate lies in rangeMin..rangeMax and the
			// span coordinate in axisBMin..targetAxisB.
			if (Actor.isInsideRect(point, pointSpan, rangeMin,
					rangeMax, targetAxisB, axisBMin)) {
				// After a hit, the object is pushed one unit to its current side of the plane and
				// of each interpolated coordinate.
				if (axis == 1) {
					if (this.posX < point) {
						this.posX = point - 1;
					} else {
						this.posX = point + 1;
					}

					if (this.posY < pointSpan) {
						this.posY = pointSpan - 1;
					} else {
						this.posY = pointSpan + 1;
					}

					if (this.posZ < targetAxisA) {
						this.posZ = targetAxisA - 1;
					} else {
						this.posZ = targetAxisA + 1;
					}
				} else if (axis == 2) {
					if (this.posX < point) {
						this.posX = point - 1;
					} else {
						this.posX = point + 1;
					}

					if (this.posZ < pointSpan) {
						this.posZ = pointSpan - 1;
					} else {
						this.posZ = pointSpan + 1;
					}

					if (this.posY < targetAxisA) {
						Actor.ball.posY = targetAxisA - 1;
					} else {
						Actor.ball.posY = targetAxisA + 1;
					}
				} else {
					if (this.posY < point) {
						this.posY = point - 1;
					} else {
						this.posY = point + 1;
					}

					if (this.posZ < pointSpan) {
						this.posZ = pointSpan - 1;
					} else {
						this.posZ = pointSpan + 1;
					}

					if (this.posX < targetAxisA) {
						Actor.ball.posX = targetAxisA - 1;
					} else {
						Actor.ball.posX = targetAxisA + 1;
					}
				}

				return true;
			} else {
				return false;
			}
		}
	}

	private void bounceOffWalls() {
		int mirrored;
		// A ball at negative x is mirrored, so only the positive-end geometry is tested. The
		// mirror is undone at the end.
		if ((mirrored = this.posX < 0 ? 1 : 0) != 0) {
			this.velX = -this.velX;
			this.posX = -this.posX;
			Actor.directionX = -Actor.directionX;
			Actor.trailX[0] = -Actor.trailX[0];
		}

		int lowerLimit;
		// The outer x limit is 140800 while the ball is inside the goal and 142848 otherwise.
		if (Actor.ballInGoal()) {
			lowerLimit = 135168 + 5632;
		} else {
			lowerLimit = 135168 + 7680;
		}

		// Repeats until no wall is hit, because one bounce can send the ball into another
		// surface in the same frame. Only runs beyond 118784 while past the 135168 line or still
		// moving outward.
		while (this.posX > 110592 + 8192
				&& (this.posX >= 135168 || this.velX >= 0)) {
			// The walls are the top plane at z 10240 and the two sides at y ±9728, both over the
			// goal depth, and the far x plane. A top hit while rising keeps a quarter of the
			// speed; a hit while falling keeps all of it.
			if (this.collideWithWall(1, 10240, 135168,
					lowerLimit, 9728, -9728)) {
				if (this.velZ > 0) {
					Actor.bounce(1, 40, 256 / 4);
				} else {
					Actor.bounce(1, 40, 256);
				}
			} else if (this.collideWithWall(2, -9728,
					135168, lowerLimit, 10240, 0)) {
				Actor.bounce(2, -38, 256 / 4);
			} else if (this.collideWithWall(2, 9728,
					135168, lowerLimit, 10240, 0)) {
				Actor.bounce(2, 38, 256 / 4);
			} else if (this.collideWithWall(3,
					lowerLimit, -9728, 9728, 10240, 0)) {
				Actor.bounce(3, lowerLimit, 256 / 4);
			} else if (this.velX > 0 && this.collideWithWall(3,
					135168, -9728, 2 * 4864, 256 * 44, 256 * 36)) {
				// An outward hit on the x 135168 plane, with z from 9216 to 11264, keeps half the
				// speed. The speed is then split at random between velX and velZ.
				Actor.bounce(3, 528, 256 / 2);
				int totalVel = Game.approxDist(this.velX, this.velZ);
				if (Game.randomRange(0, 1) == 0) {
					this.velX = Game.randomRange(this.velX, this.velX >> 1);
				} else {
					this.velX = Game.randomRange(-this.velX, this.velX >> 1);
				}

				// For example, a total of 1000 with velX picked as 600 gives velZ 400, with a
				// random sign.
				this.velZ = totalVel - Math.abs(this.velX);
				if (Game.randomRange(0, 1) == 0) {
					this.velZ = -this.velZ;
				}

				// The direction is rebuilt from the ball's new velocity through Unit.setVelocity.
				Unit.setVelocity(256, Actor.ball.velX, Actor.ball.velY);
				Actor.directionX = Unit.velX2;
				Actor.directionY = Unit.velY2;
				// 135168 >> 8 is 528, so this puts the ball one whole unit, 135424, outside the
				// line when the next step would land at or inside it.
				if (this.velX > 0 && this.posX + Actor.ball.velX >> 8 <= 528) {
					this.posX = 528 + 1;
					this.posX <<= 8;
				}

				Game.playSound(0);
			} else {
				// The last check covers the x 135168 plane at |y| between 8704 and 10752; if it
				// misses, or the ball is not moving outward, the loop ends.
				if (this.velX <= 0 || !this.collideWithWall(3, 135168,
						-10752, -8704, 10240, 0)
							&& !this.collideWithWall(3, 135168,
									8704, 10752, 10240, 0)) {
					break;
				}

				Actor.bounce(3, 528, 256 / 2);
				int totalVel2 = Game.approxDist(this.velX, this.velY);
				if (Game.randomRange(0, 1) == 0) {
					this.velX = Game.randomRange(this.velX, this.velX >> 1);
				} else {
					this.velX = Game.randomRange(-this.velX, this.velX >> 1);
				}

				// Here the speed is split between velX and velY rather than velZ.
				this.velY = totalVel2 - Math.abs(this.velX);
				if (Game.randomRange(0, 1) == 0) {
					this.velY = -this.velY;
				}

				Unit.setVelocity(256, Actor.ball.velX, Actor.ball.velY);
				Actor.directionX = Unit.velX2;
				Actor.directionY = Unit.velY2;
				if (this.velX > 0 && this.posX + Actor.ball.velX >> 8 <= 528) {
					this.posX = 528 + 1;
					this.posX <<= 8;
				}

				Game.playSound(0);
			}
		}

		if (mirrored != 0) {
			this.velX = -this.velX;
			this.posX = -this.posX;
			Actor.directionX = -Actor.directionX;
			Actor.trailX[0] = -Actor.trailX[0];
		}
	}

	final void checkOuterWalls() {
		// Each outer boundary is checked only while the ball moves toward it and is past the pitch
		// limit. Every outer hit up to height 7680 keeps half the speed.
		if (this.velY > 0 && this.posY > 86016
				&& this.collideWithWall(2, 108800, -172800,
						127232, 1920 * 4, 0)) {
			Actor.bounce(2, 425, 256 / 2);
		} else if (this.velY < 0 && this.posY < -86016 && this.collideWithWall(2,
				-96768, -141568, 145408, 1920 * 4, 0)) {
			Actor.bounce(2, -378, 256 / 2);
		} else if (this.velX > 0 && this.posX > 135168 && this.collideWithWall(3,
				154624, -86528, 79360, 1920 * 4, 0)) {
			Actor.bounce(3, 604, 256 / 2);
		} else if (this.velX < 0 && this.posX < -86016 && this.collideWithWall(3,
				-172544, -63744, 108800, 1920 * 4, 0)) {
			Actor.bounce(3, -674, 256 / 2);
		}
	}

	/**
	 * The goal structures are checked before the outer boundaries.
	 */
	private void handleWalls() {
		this.bounceOffWalls();
		this.checkOuterWalls();
	}

	private void updateFriction() {
		int friction;
		// A slow ball, at most 1024 horizontal speed, not in mode 5 and not a non-skidding mode 1,
		// gets a fixed friction: 24 in mode 4, 32 otherwise.
		if (Game.approxDist(this.velX, this.velY) <= 1024 && (Actor.ballState
				!= 1 || Actor.skidding) && Actor.ballState != 5) {
			if (Actor.ballState == 4) {
				friction = 24;
			} else {
				friction = 32;
			}
		} else {
			if (this.posZ <= 0) {
				friction = Actor.groundDrag;
			} else {
				friction = Actor.airDrag;
			}
		}

		// Friction is projected onto the direction and then raised to a minimum magnitude if
		// applyMinFriction applies.
		this.frictionX = Actor.applyMinFriction(Actor.directionX * friction >> 8);
		this.frictionY = Actor.applyMinFriction(Actor.directionY * friction >> 8);
	}

	private static int applyMinFriction(int value) {
		// The minimum applies while skidding or in any mode other than 0 and 1: 12 in mode 4, 16
		// otherwise. For example, 5 becomes 16, -3 becomes -16 and 0 becomes 16.
		if (Actor.skidding || Actor.ballState != 1 && Actor.ballState != 0) {
			if (Actor.ballState == 4) {
				if (value >= 0 && value < 12) {
					return 12;
				}

				if (value < 0 && value > -12) {
					return -12;
				}
			} else {
				if (value >= 0 && value < 16) {
					return 16;
				}

				if (value < 0 && value > -16) {
					return -16;
				}
			}
		}

		return value;
	}

	private void applyFriction() {
		// Velocity drops to zero instead of crossing it. For example, a positive direction with
		// velX 20 and friction 32 gives 0. A zero direction always zeroes that component.
		if (Actor.directionX >= 0 && this.velX <= this.frictionX
				|| Actor.directionX <= 0 && this.velX >= this.frictionX) {
			this.velX = 0;
		} else {
			this.velX -= this.frictionX;
		}

		if (Actor.directionY >= 0 && this.velY <= this.frictionY
				|| Actor.directionY <= 0 && this.velY >= this.frictionY) {
			this.velY = 0;
		} else {
			this.velY -= this.frictionY;
		}
	}

	private void predictLanding() {
		// In mode 0, or when the ball rests on the ground, the trail's last point is the
		// prediction.
		if (Actor.ballState == 0 || this.posZ <= 0 && this.velZ == 0) {
			this.predictedX = Actor.trailX[4];
			this.predictedY = Actor.trailY[4];
		} else {
			// Otherwise the fall is simulated without walls until posZ reaches the ground, and
			// then position and velocity are restored.
			int localPosX = this.posX;
			int localPosY = this.posY;
			int localPosZ = this.posZ;
			int localVelX = this.velX;
			int localVelY = this.velY;
			int localVelZ = this.velZ;
			this.posX += this.velX;
			this.posY += this.velY;
			this.posZ += this.velZ;
			this.frictionX = Actor.directionX * Actor.airDrag >> 8;
			this.frictionY = Actor.directionY * Actor.airDrag >> 8;

			while (this.posZ > 0) {
				this.velZ -= this.gravity;
				this.updateFriction();
				this.applyFriction();
				this.posX += this.velX;
				this.posY += this.velY;
				this.posZ += this.velZ;
			}

			this.predictedX = this.posX;
			this.predictedY = this.posY;
			this.posX = localPosX;
			this.posY = localPosY;
			this.posZ = localPosZ;
			this.velX = localVelX;
			this.velY = localVelY;
			this.velZ = localVelZ;
		}

		Actor.landingStale = false;
	}

	private void applyGravity() {
		// A slow descent, with velZ of at least -768, stops on the ground. A faster one rebounds
		// at half speed: for example, -2000 becomes 1000.
		if (this.velZ < 0 && this.posZ <= 0) {
			if (this.velZ >= -256 * 3) {
				this.posZ = 0;
				this.velZ = 0;
				if (Actor.ballState != 0 && Actor.ballState != 5) {
					Actor.landingStale = true;
				}
			} else {
				this.velZ = -(this.velZ >> 1);
				if (Actor.ballState != 0 && Actor.ballState != 5) {
					// Outside modes 0 and 5, a rebound also adds slip along the direction. For
					// example, 1000 >> 3 gives 125, added as direction * 125 / 256.
					int slip = this.velZ >> 3;
					this.velX += Actor.directionX * slip >> 8;
					this.velY += Actor.directionY * slip >> 8;
					Actor.skidding = true;
					Actor.landingStale = true;
				}
			}
		} else if (this.posZ != 0 || this.velZ != 0) {
			this.velZ -= this.gravity;
		}

		// Friction is recomputed and applied every step, whether the ball is on the ground or in
		// the air.
		this.updateFriction();
		this.applyFriction();
	}

	public void tickLogic() {
		switch (Actor.ballState) {
		case 0 :
			if (Actor.skidding) {
				Actor.stuckFrames++;
				// Every fifth skidding frame in mode 0 compares the predicted landing with the end
				// of the trail. A gap over 1024 marks the landing as stale.
				if (!Actor.landingStale && Actor.stuckFrames == 5) {
					if (Game.approxDist(this.predictedX - Actor.trailX[4],
							this.predictedY - Actor.trailY[4]) > 1024) {
						Actor.landingStale = true;
					}

					Actor.stuckFrames = 0;
				}
			}
		// Mode 0 has no break, so it falls through into the shared step used by modes 1 to 5.
		case 1 :
		case 2 :
		case 3 :
		case 4 :
		case 5 :
			// Walls are resolved before gravity and friction change the velocity.
			this.handleWalls();
			this.applyGravity();
			if (Actor.landingStale) {
				this.predictLanding();
			}

			// Once every velocity reaches zero, the ball rests on the ground in mode 6.
			if (this.velX == 0 && this.velY == 0 && this.velZ == 0) {
				this.posZ = 0;
				Actor.ballState = 6;
			}
			break;

		case 6 :
			this.predictedX = this.posX;
			this.predictedY = this.posY;
			break;

		case 7 :
			// In mode 7, friction is subtracted only while the velocity keeps its sign. For
			// example, 10 with friction 4 gives 6, while 3 gives 0. Zero friction leaves the
			// velocity unchanged.
			if ((this.velX - this.frictionX) * this.frictionX >= 0) {
				this.velX -= this.frictionX;
			} else {
				this.velX = 0;
			}

			if ((this.velY - this.frictionY) * this.frictionY >= 0) {
				this.velY -= this.frictionY;
			} else {
				this.velY = 0;
			}

			if (this.posZ > 0) {
				this.velZ -= this.gravity;
			} else {
				this.velZ = 0;
			}

			if (this.velX == 0 && this.velY == 0 && this.velZ == 0) {
				this.posZ = 0;
				Actor.ballState = 6;
			}
			break;

		default :
			break;
		}
	}
}
