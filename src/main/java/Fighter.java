/*
 * Simulates one fighter of a two-fighter match: each tick, update adopts any pending state,
 * applies gravity, runs the per-kind animateKindN step that picks frameId and may queue the next
 * state, then moveBy moves the body, resolves overlap with the opponent and rebuilds the hit and
 * body boxes. State changes are deferred: setNextState only records nextState, and update or
 * refreshFrame adopt it later and reset frameIndex. Human input arrives through handleKeyEvent and
 * processKeyInput; updateAi drives a computer fighter through those same entry points and
 * cycleAttackPhase. takeHit applies damage, guarding, recoil and hit reactions. Sprite, anchor,
 * body-box and shadow tables are static, loaded once per kind and shared by every fighter of that
 * kind.
 */
import java.util.Vector;

public class Fighter {
	/**
	 * State codes read by the animateKindN switches, processKeyInput, handleKeyEvent, updateAi and
	 * takeHit; an animate method leaves frameId unchanged for any state it has no case for.
	 */
	public static final byte 
	STATE_SPAWN=0,
	STATE_RUN=1,
	STATE_AIRBORNE=2,
	STATE_JUMP=3,
	STATE_HIT=4,
	STATE_FLOORED=5,
	STATE_KNOCKED_OUT=6,
	STATE_ATTACK_1=7,
	STATE_SKILL_1=8,
	STATE_SKILL_2=9,
	STATE_SKILL_3=10,
	STATE_BLOCK=11,
	STATE_AIR_ATTACK=12,
	STATE_DASH_FORWARD=13,
	STATE_DASH_BACK=14,
	STATE_KNOCKDOWN=15,
	STATE_ATTACK_2=16,
	STATE_ATTACK_3=17,
	STATE_WIN=18,
	STATE_WIN_POSE=19,
	STATE_LOSE=20,
	STATE_LOSE_POSE=21,
	STATE_LAND=22,
	STATE_CLASH=23,
	STATE_DAZED=24,
	STATE_CHARGE=26,
	STATE_SHOOT=27,
	STATE_PAUSE=28;
	public static final byte 
	ZONE_NEAR=0,
	ZONE_FAR=1;
	public static final byte 
	AIM_UP=0,
	AIM_DOWN=1,
	AIM_FORWARD=2,
	AIM_BACK=3,
	AIM_NEUTRAL=4;
	/**
	 * Owning screen, used to load the kind's data tables, spawn effects and animations, and read
	 * difficulty, countdown and the view.
	 */
	CombatScreen stage;
	/**
	 * Passed unchanged as the first argument of every Renderer.drawRegion call for this fighter's
	 * sprite pieces.
	 */
	byte renderMode;
	byte flags;
	/**
	 * Fighter kind, 0 to 4; it indexes the five-slot static tables and selects the animateKindN
	 * method, the attackRects row and the getHitBox branch.
	 */
	int kind;
	/**
	 * 0 or 1; the opponent is always read as CombatScreen.players[side==0?1:0], and spawned
	 * effects go to the opposite side's effect list.
	 */
	int side;
	/**
	 * Left edge of the body box; y is the body's ground line, equal to Camera.groundY-45 while
	 * standing, with box offsets measured from it.
	 */
	int x;
	int y;
	/**
	 * Sprite origin recomputed after each move from x and the current frame's anchor; kind 3
	 * shifts screenY during render.
	 */
	int screenX;
	int screenY;
	int tempX;
	int tempY;
	/**
	 * The four columns of the current frame's frameRects row, set by loadFrameRects; anchorX is
	 * the horizontal offset when facing right and anchorY when facing left.
	 */
	public int anchorX;
	public int anchorY;
	public int spriteWidth;
	public int spriteOffsetY;
	/**
	 * Step table of the current state, rebuilt on each animate call; STATE_LOSE assigns none and
	 * so compares against whatever table was last stored.
	 */
	public byte[]frameCycle;
	public byte state;
	/**
	 * Pending state; it differs from state only between a setNextState call and the next update or
	 * refreshFrame.
	 */
	public byte nextState;
	/**
	 * Position within frameCycle, or a tick counter for single-frame states; reset to 0 whenever a
	 * new state is adopted, which keeps frameCycle[frameIndex] in range on the first step.
	 */
	public int frameIndex;
	/**
	 * Row index into frameSequences, frameRects, hitBoxes and shadowRects for this kind, and the
	 * key for getHitBox and render extras.
	 */
	public int frameId;
	public String debugLabel;
	public boolean facingLeft;
	/**
	 * Body size in pixels, set per kind in the constructor and used for collision, clamping,
	 * mirroring and effect placement.
	 */
	int width;
	int height;
	int hurtTimer;
	int blockCount;
	int pendingHits;
	int slideSpeed;
	int hitDamage;
	int verticalBase;
	/**
	 * Base horizontal speed: walking moves speedUnit per tick, dashes twice that, and a knockdown
	 * drifts at half of it.
	 */
	int speedUnit;
	/**
	 * Health, filled to maxEnergy by resetPosition and clamped at 0 by takeHit.
	 */
	int energy;
	/**
	 * Meter filled by STATE_CHARGE through addCharge and converted into ammo each time it reaches
	 * chargeThreshold.
	 */
	int chargeProgress;
	int maxEnergy;
	int chargeThreshold;
	int lastDamage;
	int velocityX;
	int velocityY;
	int stepCount;
	int lastDir;
	/**
	 * Jump impulse stored when the jump key is handled and copied into the velocity by the
	 * STATE_JUMP step on a later tick.
	 */
	int pushX;
	int pushY;
	/**
	 * Per-tick velocity change; update resets gravity to 6 every tick, so the zero used during
	 * kind 4's second skill only lasts that tick.
	 */
	int accelX=0;
	int gravity=6;
	/**
	 * Displacement actually applied by moveBy this tick, computed by computeMove.
	 */
	int moveDeltaX;
	int moveDeltaY;
	/**
	 * Cleared by every setNextState call.
	 */
	boolean canAct;
	/**
	 * World-space rectangles {x, y, w, h}; hitRect is the active attack area and has width 0 when
	 * the frame has no attack, bodyRect is where this fighter can be struck.
	 */
	short[] hitRect;
	short[] bodyRect;
	/**
	 * Hits taken since the last quiet spell; takeHit sets cooldown to 20 and update clears
	 * hitCount once cooldown counts down to 0.
	 */
	int hitCount;
	int cooldown;
	/**
	 * Skill charges: each skill costs one, the fighter starts with 3 and addCharge stops adding at
	 * 5.
	 */
	int ammo;
	/**
	 * Counts down once per update; set to 2 by skills and to 3 when getting up from the floor.
	 */
	int invulnerableTime;
	int roundsWon;
	/**
	 * Guarded hits left before the guard breaks; takeHit decrements it per blocked hit and refills
	 * it to 10 when it breaks.
	 */
	int retreatTimer;
	public static final byte FRAME_DELAY=5;
	/**
	 * Per-kind tables loaded lazily in the constructor; frameSequences rows hold five bytes per
	 * sprite piece: region index, x offset facing right, y offset, x offset facing left and a flip
	 * flag.
	 */
	static byte[][][]frameSequences=new byte[5][][];
	static byte[][][]frameRects=new byte[5][][];
	/**
	 * Per-kind region rows whose four values are read unsigned and passed to Renderer.drawRegion
	 * for each sprite piece.
	 */
	static byte[][][]regionSheets=new byte[5][][];
	/**
	 * Per-kind body boxes {dx, dy, w, h} per frame, used by getBodyBox.
	 */
	static byte[][][]hitBoxes=new byte[5][][];
	/**
	 * Per-kind shadow rows per frame: column 0 is the horizontal offset and column 1 the shadow
	 * width used by render.
	 */
	static byte[][][]shadowRects=new byte[5][][];
	static final byte
	PART_HEAD=0,
	PART_TORSO=1,
	PART_ARM=2,
	PART_LEG=3;
	/**
	 * AI reach probes, one row per kind and one rectangle {dx, dy, w, h} per action index: 0 is
	 * the basic combo and 1 to 3 are the three skills; findHitIndices mirrors them when facing
	 * left and tests them against the opponent's body box.
	 */
	static short[][][]attackRects={
		{{20,-15,60,60},{10,0,50,50},{-10,0,80,80},{0,-10,200,50}},
		{{20,-14,46,15},{-50,0,100,60},{0,-26,46,36},{0,0,200,50}},
		{{20,-15,24,53},{0,0,150,50},{-40,0,80,80},{0,0,200,50}},
		{{10,-10,55,70},{0,0,70,70},{10,-10,90,50},{0,0,200,65}},
		{{9,-18,55,42},{24,0,40,40},{-39,0,77,200},{0,0,200,42}}};
	/**
	 * Lets the floored landing effect, sound and knockout check run only once per bounce; cleared
	 * when a knockdown turns into STATE_FLOORED.
	 */
	boolean landed;
	/**
	 * Source rectangles for the dust puffs drawn by drawPuffs.
	 */
	static short[][]puffOffsets={{0,0,51,3},{10,4,33,3},{9,7,36,20},{15,29,24,15}};
	/**
	 * Four-step falling effect for kind 4: dropOffsets columns 0 and 1 give the horizontal offset
	 * for unflipped and flipped drawing, column 3 the vertical offset, and dropFrames the matching
	 * source rectangles.
	 */
	static byte[][]dropOffsets={{39,38,29,0},{38,39,29,0},{39,38,29,-1},{38,39,29,0}};
	static byte[][]dropFrames={{0,0,77,29},{0,29,77,29},{0,58,77,28},{0,86,77,29}};
	/**
	 * Step of the drop loop, 0 to 3, advanced on each drawDrop call and reset when kind 4 starts
	 * its second skill.
	 */
	int dropIndex;
	static byte[][]fallbackBoxes={{0,0,28,28},{0,28,42,42},{42,0,60,60}};
	static byte[][]fallbackBoxesB={{14,14,14,14},{21,21,21,21},{31,29,30,30}};
	/**
	 * Step counter for drawShieldFrame, cycling 0 to 2.
	 */
	int cycleIndex;
	/**
	 * Three source rectangles cycled through by sparkIndex for kind 0's second-skill sparks.
	 */
	int[][]sparkRects={{0,84,24,51},{24,0,24,135},{0,0,24,84}};
	byte sparkIndex;
	/**
	 * Allows only one air attack per jump: set when the air attack starts and cleared by the jump
	 * keys.
	 */
	boolean guardRaised;
	/**
	 * Double-tap window in ticks; when it runs out, update clears both tap counters.
	 */
	byte guardTimer;
	/**
	 * Tap counters capped at 2: a left-key tap increments rightHits and a right-key tap increments
	 * leftHits, and reaching 2 starts a dash and blocks walking in that direction in
	 * processKeyInput until cleared.
	 */
	byte rightHits;
	byte leftHits;
	/**
	 * stepPhase is the next combo stage, 0 to 2; animTimer is set to 4 when a combo attack ends
	 * and resets stepPhase to 0 when it runs out, so the combo continues only if fire is pressed
	 * within 4 ticks.
	 */
	byte stepPhase;
	byte animTimer;
	/**
	 * Fire presses counted while in STATE_CLASH.
	 */
	int nudgeCount=0;
	/**
	 * Five-step spinner sprite drawn by drawSpinner during STATE_CHARGE, with shieldIndex cycling
	 * 0 to 4.
	 */
	static byte[][]shieldFrames={{0,0,30,29},{30,0,22,22},{52,0,35,30},{0,29,30,30},{30,30,29,35}};
	static byte[][]shieldOffsets={{22,8,19,10},{16,6,14,8},{15,20,15,15},{15,15,15,15},{9,20,14,21}};
	int shieldIndex;
	/**
	 * Flips the sign of pushes along the x axis in recoil, knockdown drift, the running-guard test
	 * and the AI's approach and retreat moves.
	 */
	boolean reversed;
	static final byte
	MOVE_IDLE=0,
	MOVE_WALK=1,
	MOVE_RUN=2,
	MOVE_JUMP=3;
	/**
	 * AI percentages by stage.difficulty row: column 0 is the chance to air attack, 1 the chance
	 * to idle although an attack would reach, 2 the chance to use a reachable skill, 3 the chance
	 * to guard; for example, difficulty 2 guards 80% of the time when threatened.
	 */
	static byte[][]actionWeights={{20,80,20,30},{50,50,50,50},{80,20,80,80}};
	/**
	 * While positive, updateAi only counts it down and makes no decision; aiIdle sets it to 5.
	 */
	public int pauseTicks=0;
	/**
	 * Position, style and step of the marker shown by kind 1's third skill, set by setMark and
	 * drawn for three steps by drawMark.
	 */
	public boolean markVisible;
	public int markX;
	public int markY;
	public int markStyle;
	public int markFrame;
	byte[][]markFrames={{0,30,67,23},{0,0,70,29},{70,0,48,75}};
	public byte[][]markOffsets={{36,31,12,11},{36,34,14,15},{24,24,38,37}};
	static byte[][]comboWeights={{0,0,52,20},{29,20,43,51},{0,21,29,40}};
	/**
	 * Loads each table only when its static slot is still null, so a second fighter of the same
	 * kind reuses it; file names join a prefix with the kind, e.g. kind 2 reads "r2.dat",
	 * "f2.dat", "s2.dat", "h2.dat" and "sh2.dat". kind must be 0 to 4 because the static arrays
	 * have five slots.
	 */
	public Fighter(CombatScreen stage,int kind,int side){
		this.stage=stage;
		this.kind=kind;
		this.side=side;
		if(regionSheets[kind]==null)
			regionSheets[kind]=this.stage.loadTable4("r"+kind+".dat");
		if(frameSequences[kind]==null)
			frameSequences[kind]=this.stage.loadVariableTable("f"+kind+".dat");
		if(frameRects[kind]==null)
			frameRects[kind]=this.stage.loadTable4("s"+kind+".dat");
		if(hitBoxes[kind]==null)
			hitBoxes[kind]=this.stage.loadTable4("h"+kind+".dat");
		if(shadowRects[kind]==null)
			shadowRects[kind]=this.stage.loadTable2("sh"+kind+".dat");
		switch(kind){
		case 0:
			width=23;
			height=49;
			break;
		case 1:
			width=20;
			height=46;
			break;
		case 2:
			width=22;
			height=48;
			break;
		case 3:
			width=22;
			height=49;
			break;
		case 4:
			width=20;
			height=47;
			break;
		}
		// Starting values shared by all kinds: 3 charges, 200 energy and a meter of 100 per
		// charge.
		speedUnit=4;
		hitDamage=5;
		verticalBase=0;
		ammo=3;
		maxEnergy=200;
		chargeThreshold=100;
		invulnerableTime=0;
		roundsWon=0;
	}
	/**
	 * Places the two fighters 120 px either side of the screen center facing each other: side 0's
	 * right edge sits at center-120 and side 1's left edge at center+120. state and nextState are
	 * both set to STATE_SPAWN so no transition is pending; frameIndex is not reset here.
	 */
	public void resetPosition(){
		switch(side){
		case 0:
			x=Camera.screenWidth/2-120-width;
			facingLeft=false;
			break;
		case 1:
			x=Camera.screenWidth/2+120;
			facingLeft=true;
			break;
		}
		// Same ground line that moveBy snaps to, so a fresh fighter counts as landed on its first
		// move.
		y=(short)(Camera.groundY-45);
		state=STATE_SPAWN;
		nextState=state;
		energy=maxEnergy;
		retreatTimer=10;
	}
	/**
	 * velocityY is capped at 30, so falls never exceed 30 px per tick before the half-step
	 * correction.
	 */
	public void applyGravity(){
		velocityX+=accelX;
		velocityY+=gravity;
		velocityY=Math.min(30,velocityY);
	}
	/**
	 * Subtracts half of this tick's acceleration so the step uses the average speed over the tick;
	 * e.g. the first airborne tick after a jump has velocityY -30+6=-24 and moves by -24-3=-27.
	 */
	public void computeMove(){
		moveDeltaX=velocityX-accelX/2;
		moveDeltaY=velocityY-gravity/2;
	}
	/**
	 * Each case sets frameId for the current state; looping states wrap frameIndex, and one-shot
	 * states queue their follow-up state once frameIndex passes the end of the cycle. The other
	 * animateKindN methods follow the same scheme with their own frame numbers.
	 */
	public void animateKind0(){
		switch(state){
		case STATE_SPAWN:
			frameCycle=new byte[]{0,0,1,1};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				frameIndex=0;
			break;
		case STATE_RUN:
			frameCycle=new byte[]{1,2,3,4,1,2,3,4};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				frameIndex=0;
			break;
		case STATE_AIRBORNE:
			// Rising and falling frames are chosen by the sign of velocityY.
			frameId=velocityY>=0?6:5;
			break;
		// Lasts one tick: update computes this tick's move before this case runs, so the stored
		// impulse only takes effect on the next tick.
		case STATE_JUMP:
			frameId=0;
			setNextState(STATE_AIRBORNE);
			velocityX=pushX;
			velocityY=pushY;
			break;
		// Flinch lasts 5 ticks unless moveBy finds the fighter off the ground and turns it into
		// STATE_KNOCKDOWN.
		case STATE_HIT:
			frameId=10;
			if(++frameIndex>=5)
				setNextState(STATE_SPAWN);
			break;
		// Lie on the floor for 10 ticks, then stand with 3 ticks of invulnerability; onLanded can
		// switch to STATE_KNOCKED_OUT first when energy is gone.
		case STATE_FLOORED:
			frameId=12;
			if(++frameIndex>=10){
				setNextState(STATE_SPAWN);
				invulnerableTime=3;
			}
			break;
		// No exit here; the fighter stays down until something outside changes state.
		case STATE_KNOCKED_OUT:
			frameId=12;
			break;
		case STATE_ATTACK_1:
			// Ending a combo attack sets animTimer to 4, the window in which the next fire press
			// continues the combo.
			frameCycle=new byte[]{0,24,17,18,19};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length){
				setNextState(STATE_SPAWN);
				animTimer=4;
			}
			break;
		case STATE_SKILL_1:
			frameCycle=new byte[]{0,24,34,33,32,35};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_SPAWN);
			break;
		case STATE_SKILL_2:
			frameCycle=new byte[]{0,21,24,24,24,24,24,24,20,0,0};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_SPAWN);
			break;
		case STATE_SKILL_3:
			frameCycle=new byte[]{0,0,24,24,24,19,19,19,19,19,19,19,0};
			frameId=frameCycle[frameIndex];
			// The effect is spawned once, on step 2, into the opponent side's effect list, at a
			// fixed x of 176 or 0 chosen by facing rather than the fighter's position.
			if(frameIndex==2)
				stage.addEffect((facingLeft?176:0),y-30,(facingLeft?0:1),35,62,45,30,11,(side==0?stage.rightEffects:stage.leftEffects),0);
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_SPAWN);
			break;
		// Holds the guard frame for 5 ticks, then reads GameScreen's held keys: a held direction
		// resumes walking that way, otherwise the fighter returns to idle.
		case STATE_BLOCK:
			frameId=13;
			if(++frameIndex>=5){
				if(GameScreen.isKeyHeld(GameScreen.KEY_4)||GameScreen.isKeyHeld(GameScreen.LEFT_KEY)){
					setNextState(STATE_RUN);
					velocityX=-speedUnit;
				}else if(GameScreen.isKeyHeld(GameScreen.KEY_6)||GameScreen.isKeyHeld(GameScreen.RIGHT_KEY)){
					setNextState(STATE_RUN);
					velocityX=speedUnit;
				}else{
					setNextState(STATE_SPAWN);
				}
			}
			break;
		case STATE_AIR_ATTACK:
			frameCycle=new byte[]{28,29,30,31};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_AIRBORNE);
			break;
		// Dashes last 3 ticks, then stop and clear both tap counters so a new double tap is
		// needed.
		case STATE_DASH_FORWARD:
			frameId=8;
			if(++frameIndex>=3){
				setNextState(STATE_SPAWN);
				velocityX=0;
				rightHits=0;
				leftHits=0;
			}
			break;
		case STATE_DASH_BACK:
			frameId=9;
			if(++frameIndex>=3){
				setNextState(STATE_SPAWN);
				velocityX=0;
				rightHits=0;
				leftHits=0;
			}
			break;
		// No exit from this case; the knockdown ends when onLanded sees the fighter touch the
		// ground.
		case STATE_KNOCKDOWN:
			frameId=velocityY>=0?11:10;
			frameIndex++;
			break;
		case STATE_ATTACK_2:
			frameCycle=new byte[]{0,20,21,22,23};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length){
				setNextState(STATE_SPAWN);
				animTimer=4;
			}
			break;
		case STATE_ATTACK_3:
			frameCycle=new byte[]{1,24,25,26,27};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length){
				setNextState(STATE_SPAWN);
				animTimer=4;
			}
			break;
		case STATE_WIN:
			frameCycle=new byte[]{24,17,18,19,0};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_WIN_POSE);
			break;
		case STATE_WIN_POSE:
			frameId=0;
			break;
		// This case assigns no frameCycle, so the end test uses the length of the last stored
		// cycle.
		case STATE_LOSE:
			frameId=15;
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_LOSE_POSE);
			break;
		case STATE_LOSE_POSE:
			frameId=16;
			break;
		case STATE_LAND:
			frameId=14;
			setNextState(STATE_SPAWN);
			break;
		// Loops its two frames with no exit of its own.
		case STATE_CLASH:
			frameCycle=new byte[]{13,14};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				frameIndex=0;
			break;
		// 20 steps of wobbling, then back to idle.
		case STATE_DAZED:
			frameCycle=new byte[]{15,15,16,16,15,15,16,16,15,15,16,16,15,15,16,16,15,15,16,16};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_SPAWN);
			break;
		// Adds 2 per tick, so with the threshold of 100 a charge takes 50 ticks.
		case STATE_CHARGE:
			frameId=13;
			addCharge(2);
			break;
		}
	}
	/**
	 * Same state scheme as animateKind0 with kind 1's frames; its skills spawn twin effects or
	 * move with a marker.
	 */
	public void animateKind1(){
		switch(state){
		case STATE_SPAWN:
			frameCycle=new byte[]{0,0,1,1};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				frameIndex=0;
			break;
		case STATE_RUN:
			frameCycle=new byte[]{2,3,4,5,4,6};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				frameIndex=0;
			break;
		case STATE_AIRBORNE:
			frameId=velocityY>=0?24:23;
			break;
		case STATE_JUMP:
			frameId=0;
			setNextState(STATE_AIRBORNE);
			velocityX=pushX;
			velocityY=pushY;
			break;
		case STATE_HIT:
			frameId=30;
			if(++frameIndex>=5)
				setNextState(STATE_SPAWN);
			break;
		case STATE_FLOORED:
			frameId=32;
			if(++frameIndex>=10){
				setNextState(STATE_SPAWN);
				invulnerableTime=3;
			}
			break;
		case STATE_KNOCKED_OUT:
			frameId=32;
			break;
		case STATE_ATTACK_1:
			frameCycle=new byte[]{7,8,9,10};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length){
				setNextState(STATE_SPAWN);
				animTimer=4;
			}
			break;
		case STATE_SKILL_1:
			frameCycle=new byte[]{20,26,27,27,27,26,0,0};
			frameId=frameCycle[frameIndex];
			if(frameIndex==2){
				// Two effects 60 px apart, each centered 30 px to one side of the fighter's
				// middle.
				stage.addEffect(x+width/2-30-22,y,(facingLeft?0:1),0,44,20,40,5,(side==0?stage.rightEffects:stage.leftEffects),0);
				stage.addEffect(x+width/2+30-22,y,(facingLeft?0:1),0,44,20,40,5,(side==0?stage.rightEffects:stage.leftEffects),0);
			}
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_SPAWN);
			break;
		case STATE_SKILL_2:
			frameCycle=new byte[]{20,7,34,35,36,37,38,38,38};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_SPAWN);
			break;
		case STATE_SKILL_3:
			frameCycle=new byte[]{20,10,10,10,10,10,10,10};
			frameId=frameCycle[frameIndex];
			// On step 1 the fighter shows a marker and dashes at three times speedUnit (12 px per
			// tick with the default 4); on step 6 a marker of the other style is shown, and the
			// dash stops when the state ends.
			if(frameIndex==1){
				setMark(x+width/2,y-26,(facingLeft?0:1));
				velocityX=(facingLeft?-speedUnit:speedUnit)*3;
			}else if(frameIndex==6){
				setMark(x+width/2,y-26,(facingLeft?1:0));
			}
			if(++frameIndex>=frameCycle.length){
				setNextState(STATE_SPAWN);
				velocityX=0;
			}
			break;
		case STATE_BLOCK:
			frameId=12;
			if(++frameIndex>=5){
				if(GameScreen.isKeyHeld(GameScreen.KEY_4)||GameScreen.isKeyHeld(GameScreen.LEFT_KEY)){
					setNextState(STATE_RUN);
					velocityX=-speedUnit;
				}else if(GameScreen.isKeyHeld(GameScreen.KEY_6)||GameScreen.isKeyHeld(GameScreen.RIGHT_KEY)){
					setNextState(STATE_RUN);
					velocityX=speedUnit;
				}else{
					setNextState(STATE_SPAWN);
				}
			}
			break;
		case STATE_AIR_ATTACK:
			frameCycle=new byte[]{13,14,15,16};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_AIRBORNE);
			break;
		case STATE_DASH_FORWARD:
			frameId=18;
			if(++frameIndex>=3){
				setNextState(STATE_SPAWN);
				velocityX=0;
				rightHits=0;
				leftHits=0;
				// Adopts STATE_SPAWN at once and re-runs this method for it, so the idle frame
				// replaces the dash frame on this same tick.
				refreshFrame();
			}
			break;
		case STATE_DASH_BACK:
			frameId=19;
			if(++frameIndex>=3){
				setNextState(STATE_SPAWN);
				velocityX=0;
				rightHits=0;
				leftHits=0;
			}
			break;
		case STATE_KNOCKDOWN:
			frameId=velocityY>=0?31:30;
			frameIndex++;
			break;
		case STATE_ATTACK_2:
			frameCycle=new byte[]{13,14,15,16};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length){
				setNextState(STATE_SPAWN);
				animTimer=4;
			}
			break;
		case STATE_ATTACK_3:
			frameCycle=new byte[]{20,21,22,10};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length){
				setNextState(STATE_SPAWN);
				animTimer=4;
			}
			break;
		case STATE_WIN:
			frameCycle=new byte[]{20,20,20,20,20};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_WIN_POSE);
			break;
		case STATE_WIN_POSE:
			frameId=20;
			break;
		case STATE_LOSE:
			frameId=28;
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_LOSE_POSE);
			break;
		case STATE_LOSE_POSE:
			frameId=28;
			break;
		case STATE_LAND:
			frameId=0;
			setNextState(STATE_SPAWN);
			break;
		case STATE_CLASH:
			frameCycle=new byte[]{11,39};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				frameIndex=0;
			break;
		case STATE_DAZED:
			frameCycle=new byte[]{28,28,29,29,28,28,29,29,28,28,29,29,28,28,29,29,28,28,29,29,28,28,29,29};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_SPAWN);
			break;
		case STATE_CHARGE:
			frameId=20;
			addCharge(2);
			break;
		}
	}
	/**
	 * Same state scheme as animateKind0 with kind 3's frames; its first two skills move the
	 * fighter themselves.
	 */
	public void animateKind3(){
		switch(state){
		case STATE_SPAWN:
			frameCycle=new byte[]{0,0,1,1,0,0,1,1,2,3,3,4,4,5};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				frameIndex=0;
			break;
		case STATE_RUN:
			frameCycle=new byte[]{1,6,7,8,1,6,7,8};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				frameIndex=0;
			break;
		case STATE_AIRBORNE:
			frameId=velocityY>=0?11:9;
			break;
		case STATE_JUMP:
			frameId=0;
			setNextState(STATE_AIRBORNE);
			velocityX=pushX;
			velocityY=pushY;
			break;
		case STATE_HIT:
			frameId=32;
			if(++frameIndex>=5)
				setNextState(STATE_SPAWN);
			break;
		case STATE_FLOORED:
			frameId=34;
			if(++frameIndex>=10){
				setNextState(STATE_SPAWN);
				invulnerableTime=3;
			}
			break;
		case STATE_KNOCKED_OUT:
			frameId=34;
			break;
		case STATE_ATTACK_1:
			frameCycle=new byte[]{17,18,19,20};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length){
				setNextState(STATE_SPAWN);
				animTimer=4;
			}
			break;
		case STATE_SKILL_1:
			frameCycle=new byte[]{0,12,12,13,30,30,30,30,0};
			frameId=frameCycle[frameIndex];
			// Lunges 5 px per tick from step 1, then from step 4 holds still while the effect
			// appears 40 px ahead of the body's center.
			if(frameIndex==1){
				velocityX=(facingLeft?-5:5);
			}
			if(frameIndex>=4){
				velocityX=0;
				velocityY=0;
			}
			if(frameIndex==4)
				stage.addEffect(x+width/2+(facingLeft?-40:40)-17,y,(facingLeft?0:1),0,34,61,20,8,(side==0?stage.rightEffects:stage.leftEffects),0);
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_SPAWN);
			break;
		case STATE_SKILL_2:
			frameCycle=new byte[]{0,35,36,37,35,36,37,0};
			frameId=frameCycle[frameIndex];
			if(frameIndex==1){
				velocityX=(facingLeft?-5:5);
				velocityY=0;
			}
			// Ends one step before the cycle's end: with 8 entries the state ends after step 6, so
			// the final 0 entry is never shown.
			if(++frameIndex>=frameCycle.length-1){
				setNextState(STATE_SPAWN);
				velocityX=0;
				velocityY=0;
			}
			break;
		case STATE_SKILL_3:
			frameCycle=new byte[]{0,25,26,27,27,0};
			frameId=frameCycle[frameIndex];
			if(frameIndex==1)
				stage.addEffect(x,y,(facingLeft?0:1),20,51,60,30,10,(side==0?stage.rightEffects:stage.leftEffects),0);
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_SPAWN);
			break;
		case STATE_BLOCK:
			frameId=38;
			if(++frameIndex>=5){
				if(GameScreen.isKeyHeld(GameScreen.KEY_4)||GameScreen.isKeyHeld(GameScreen.LEFT_KEY)){
					setNextState(STATE_RUN);
					velocityX=-speedUnit;
				}else if(GameScreen.isKeyHeld(GameScreen.KEY_6)||GameScreen.isKeyHeld(GameScreen.RIGHT_KEY)){
					setNextState(STATE_RUN);
					velocityX=speedUnit;
				}else{
					setNextState(STATE_SPAWN);
				}
			}
			break;
		case STATE_AIR_ATTACK:
			frameCycle=new byte[]{12,13,14,15,16};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_AIRBORNE);
			break;
		case STATE_DASH_FORWARD:
			frameId=31;
			if(++frameIndex>=3){
				setNextState(STATE_SPAWN);
				velocityX=0;
				rightHits=0;
				leftHits=0;
			}
			break;
		case STATE_DASH_BACK:
			frameCycle=new byte[]{9,10,11,0};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=3){
				setNextState(STATE_SPAWN);
				velocityX=0;
				rightHits=0;
				leftHits=0;
			}
			break;
		case STATE_KNOCKDOWN:
			frameId=velocityY>=0?33:32;
			frameIndex++;
			break;
		case STATE_ATTACK_2:
			frameCycle=new byte[]{21,22,23,24};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length){
				setNextState(STATE_SPAWN);
				animTimer=4;
			}
			break;
		case STATE_ATTACK_3:
			frameCycle=new byte[]{25,26,27,28,29,30};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length){
				setNextState(STATE_SPAWN);
				animTimer=4;
			}
			break;
		case STATE_WIN:
			frameCycle=new byte[]{0,25,26,27,0};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_WIN_POSE);
			break;
		case STATE_WIN_POSE:
			frameId=0;
			break;
		case STATE_LOSE:
			frameId=40;
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_LOSE_POSE);
			break;
		case STATE_LOSE_POSE:
			frameId=41;
			break;
		case STATE_LAND:
			frameId=0;
			setNextState(STATE_SPAWN);
			break;
		case STATE_CLASH:
			frameCycle=new byte[]{38,39};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				frameIndex=0;
			break;
		case STATE_DAZED:
			frameCycle=new byte[]{40,40,41,41,40,40,41,41,40,40,41,41,40,40,41,41,40,40,41,41,40,40,41,41};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_SPAWN);
			break;
		case STATE_CHARGE:
			frameId=38;
			addCharge(2);
			break;
		}
	}
	/**
	 * Same state scheme as animateKind0 with kind 2's frames.
	 */
	public void animateKind2(){
		switch(state){
		case STATE_SPAWN:
			frameCycle=new byte[]{0,0,1,1};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				frameIndex=0;
			break;
		case STATE_RUN:
			frameCycle=new byte[]{1,2,3,4};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				frameIndex=0;
			break;
		case STATE_AIRBORNE:
			frameId=velocityY>=0?24:23;
			break;
		case STATE_JUMP:
			frameId=0;
			setNextState(STATE_AIRBORNE);
			velocityX=pushX;
			velocityY=pushY;
			break;
		case STATE_HIT:
			frameId=28;
			if(++frameIndex>=5)
				setNextState(STATE_SPAWN);
			break;
		case STATE_FLOORED:
			frameId=30;
			if(++frameIndex>=10){
				setNextState(STATE_SPAWN);
				invulnerableTime=3;
			}
			break;
		case STATE_KNOCKED_OUT:
			frameId=30;
			break;
		case STATE_ATTACK_1:
			frameCycle=new byte[]{5,6,7};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length){
				setNextState(STATE_SPAWN);
				animTimer=4;
			}
			break;
		case STATE_SKILL_1:
			frameCycle=new byte[]{8,15,16,17,18,15,16,17,18,15,16,17,18,8};
			frameId=frameCycle[frameIndex];
			if(frameIndex==2){
			}
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_SPAWN);
			break;
		case STATE_SKILL_2:
			frameCycle=new byte[]{25,26,26,26,0,0,0};
			frameId=frameCycle[frameIndex];
			// Two effects at the same spot 25 px ahead of center, one on step 1 and one on step 2,
			// with different values in the eighth argument.
			if(frameIndex==1)
				stage.addEffect(x+width/2+(facingLeft?-25:25)-15,y,(facingLeft?0:1),20,30,40,30,2,(side==0?stage.rightEffects:stage.leftEffects),0);
			if(frameIndex==2)
				stage.addEffect(x+width/2+(facingLeft?-25:25)-15,y,(facingLeft?0:1),20,30,40,30,22,(side==0?stage.rightEffects:stage.leftEffects),0);
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_SPAWN);
			break;
		case STATE_SKILL_3:
			frameCycle=new byte[]{19,20,21,21,22,23,24};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_SPAWN);
			break;
		case STATE_BLOCK:
			frameId=33;
			if(++frameIndex>=5){
				if(GameScreen.isKeyHeld(GameScreen.KEY_4)||GameScreen.isKeyHeld(GameScreen.LEFT_KEY)){
					setNextState(STATE_RUN);
					velocityX=-speedUnit;
				}else if(GameScreen.isKeyHeld(GameScreen.KEY_6)||GameScreen.isKeyHeld(GameScreen.RIGHT_KEY)){
					setNextState(STATE_RUN);
					velocityX=speedUnit;
				}else{
					setNextState(STATE_SPAWN);
				}
			}
			break;
		case STATE_AIR_ATTACK:
			frameCycle=new byte[]{8,9,10};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_AIRBORNE);
			break;
		case STATE_DASH_FORWARD:
			frameId=27;
			if(++frameIndex>=3){
				setNextState(STATE_SPAWN);
				velocityX=0;
				rightHits=0;
				leftHits=0;
			}
			break;
		case STATE_DASH_BACK:
			frameId=28;
			if(++frameIndex>=3){
				setNextState(STATE_SPAWN);
				velocityX=0;
				rightHits=0;
				leftHits=0;
			}
			break;
		case STATE_KNOCKDOWN:
			frameId=velocityY>=0?29:29;
			frameIndex++;
			break;
		case STATE_ATTACK_2:
			frameCycle=new byte[]{8,9,10,11};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length){
				setNextState(STATE_SPAWN);
				animTimer=4;
			}
			break;
		case STATE_ATTACK_3:
			frameCycle=new byte[]{8,12,13,14};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length){
				setNextState(STATE_SPAWN);
				animTimer=4;
			}
			break;
		case STATE_WIN:
			frameCycle=new byte[]{5,6,7,8,9,10,11,8,12,13,14,0};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_WIN_POSE);
			break;
		case STATE_WIN_POSE:
			frameId=0;
			break;
		case STATE_LOSE:
			frameId=34;
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_LOSE_POSE);
			break;
		case STATE_LOSE_POSE:
			frameId=35;
			break;
		case STATE_LAND:
			frameId=23;
			setNextState(STATE_SPAWN);
			break;
		case STATE_CLASH:
			frameCycle=new byte[]{31,32};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				frameIndex=0;
			break;
		case STATE_DAZED:
			frameCycle=new byte[]{34,34,34,34,35,35,34,34,35,35,34,34,35,35,34,34,35,35,34,34,35,35,34,34};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_SPAWN);
			break;
		case STATE_CHARGE:
			frameId=8;
			addCharge(2);
			break;
		}
	}
	/**
	 * Same state scheme as animateKind0 with kind 4's frames; its second skill rises and ends
	 * airborne.
	 */
	public void animateKind4(){
		switch(state){
		case STATE_SPAWN:
			frameCycle=new byte[]{0,0,1,1};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				frameIndex=0;
			break;
		case STATE_RUN:
			frameCycle=new byte[]{2,3,4,2,5,6};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				frameIndex=0;
			break;
		case STATE_AIRBORNE:
			frameId=velocityY>=0?32:31;
			break;
		case STATE_JUMP:
			frameId=33;
			setNextState(STATE_AIRBORNE);
			velocityX=pushX;
			velocityY=pushY;
			break;
		case STATE_HIT:
			frameId=38;
			if(++frameIndex>=5)
				setNextState(STATE_SPAWN);
			break;
		case STATE_FLOORED:
			frameId=41;
			if(++frameIndex>=10){
				setNextState(STATE_SPAWN);
				invulnerableTime=3;
			}
			break;
		case STATE_KNOCKED_OUT:
			frameId=41;
			break;
		case STATE_ATTACK_1:
			frameCycle=new byte[]{14,15,16,17,18};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length){
				setNextState(STATE_SPAWN);
				animTimer=4;
			}
			break;
		case STATE_SKILL_1:
			frameCycle=new byte[]{7,12,8,16,17,18,0,0};
			frameId=frameCycle[frameIndex];
			if(frameIndex==2){
				stage.addEffect(x+width/2+(facingLeft?-15:15)-8,y,(facingLeft?0:1),0,16,16,15,3,(side==0?stage.rightEffects:stage.leftEffects),0);
			}
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_SPAWN);
			break;
		case STATE_SKILL_2:
			frameCycle=new byte[]{7,42,43,42,43,42,43,42,43};
			frameId=frameCycle[frameIndex];
			// From step 1 the fighter rises 8 px per tick, because update sets gravity to 0 for
			// this kind and state; over steps 2 to 8 that is 7 ticks, 56 px, after which
			// STATE_AIRBORNE restores gravity.
			if(frameIndex==1){
				velocityX=0;
				velocityY=-8;
				dropIndex=0;
			}
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_AIRBORNE);
			break;
		case STATE_SKILL_3:
			frameCycle=new byte[]{7,19,20,11,12,13};
			frameId=frameCycle[frameIndex];
			if(frameIndex==1)
				stage.addEffect(x,y,(facingLeft?0:1),20,52,36,30,0,(side==0?stage.rightEffects:stage.leftEffects),0);
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_SPAWN);
			break;
		case STATE_BLOCK:
			frameId=28;
			if(++frameIndex>=5){
				if(GameScreen.isKeyHeld(GameScreen.KEY_4)||GameScreen.isKeyHeld(GameScreen.LEFT_KEY)){
					setNextState(STATE_RUN);
					velocityX=-speedUnit;
				}else if(GameScreen.isKeyHeld(GameScreen.KEY_6)||GameScreen.isKeyHeld(GameScreen.RIGHT_KEY)){
					setNextState(STATE_RUN);
					velocityX=speedUnit;
				}else{
					setNextState(STATE_SPAWN);
				}
			}
			break;
		case STATE_AIR_ATTACK:
			frameCycle=new byte[]{21,22,23,24,25};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_AIRBORNE);
			break;
		case STATE_DASH_FORWARD:
			frameId=27;
			if(++frameIndex>=3){
				setNextState(STATE_SPAWN);
				velocityX=0;
				rightHits=0;
				leftHits=0;
			}
			break;
		case STATE_DASH_BACK:
			frameId=26;
			if(++frameIndex>=3){
				setNextState(STATE_SPAWN);
				velocityX=0;
				rightHits=0;
				leftHits=0;
			}
			break;
		case STATE_KNOCKDOWN:
			frameId=velocityY>=0?39:38;
			frameIndex++;
			break;
		case STATE_ATTACK_2:
			frameCycle=new byte[]{19,20,11,12,13};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length){
				setNextState(STATE_SPAWN);
				animTimer=4;
			}
			break;
		case STATE_ATTACK_3:
			frameCycle=new byte[]{7,8,9,10,11,12};
			frameId=frameCycle[frameIndex];
			if(frameIndex==2){
				// Places the animation 83 px ahead of the body's center on step 2, flipped by
				// facing.
				stage.addAnimation(x+width/2+(facingLeft?-83:83)-12,y+2,3,(facingLeft?1:0));
			}
			if(++frameIndex>=frameCycle.length){
				setNextState(STATE_SPAWN);
				animTimer=4;
			}
			break;
		case STATE_WIN:
			frameCycle=new byte[]{12,8,16,17,18};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_WIN_POSE);
			break;
		case STATE_WIN_POSE:
			frameId=18;
			break;
		case STATE_LOSE:
			frameId=34;
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_LOSE_POSE);
			break;
		case STATE_LOSE_POSE:
			frameId=34;
			break;
		case STATE_LAND:
			frameId=33;
			setNextState(STATE_SPAWN);
			break;
		case STATE_CLASH:
			frameCycle=new byte[]{29,30};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				frameIndex=0;
			break;
		case STATE_DAZED:
			frameCycle=new byte[]{35,35,36,36,35,35,37,37,35,35,36,36,35,35,37,37,35,35,36,36,35,35,37,37};
			frameId=frameCycle[frameIndex];
			if(++frameIndex>=frameCycle.length)
				setNextState(STATE_SPAWN);
			break;
		case STATE_CHARGE:
			frameId=19;
			addCharge(2);
			break;
		}
	}
	/**
	 * Moves vertically first, then horizontally, then clamps to the world and rebuilds both boxes
	 * for the current frame. The ground test runs every tick, so onLanded is called on every
	 * grounded tick and acts only in airborne, knockdown and floored states.
	 */
	public void moveBy(int dx,int dy){
		Fighter other=CombatScreen.players[side==0?1:0];
		loadFrameRects(frameId);
		y+=dy;
		if(y>=Camera.groundY-45){
			y=Camera.groundY-45;
			onLanded();
		}else if(state==STATE_HIT){
			setNextState(STATE_KNOCKDOWN);
		}
		x+=dx;
		// Overlap is split between the fighters: each moves half. E.g. widths 20, this x=100 and
		// other x=110: overlap is 40-(130-100)=10, the other shifts +5 to 115 and this fighter is
		// placed flush at 95.
		if(Renderer.rectsOverlap(x,y,width,height,other.x,other.y,other.width,other.height)){
			boolean onLeft=(x+width/2<other.x+other.width/2);
			other.shiftX((onLeft?1:-1)*(other.width+width-(onLeft?other.x+other.width-x:x+width-other.x))/2);
			x=(onLeft?(other.x-width):(other.x+other.width));
		}
		// Clamped to [Camera.minX, Camera.minX+worldWidth-width] after the push, so a fighter at a
		// wall ends flush against it.
		x=(short)Math.max(Camera.minX,x);
		x=(short)Math.min(x,Camera.minX+Camera.worldWidth-width);
		hitRect=getHitBox(kind,frameId);
		bodyRect=getBodyBox(kind,frameId);
	}
	/**
	 * Pushes this fighter 2*speedUnit (8 px) in the recoil direction, then moves the opponent by
	 * whatever part of that push the wall absorbed: unclamped, the opponent shift is 0; pinned at
	 * minX with a push of -8, x-previousX-push is 8, so the attacker is pushed back 8 px instead.
	 * previousX must be x before the push.
	 */
	public void recoilFrom(int previousX){
		int push=(reversed?-speedUnit*2:speedUnit*2);
		shiftX(push);
		CombatScreen.players[side==0?1:0].shiftX(x-previousX-push);
	}
	public void shiftX(int dx){
		x+=dx;
		x=(short)Math.max(Camera.minX,x);
		x=(short)Math.min(x,Camera.minX+Camera.worldWidth-width);
	}
	/**
	 * Only three states react to touching ground: an airborne fall lands, a knockdown bounces once
	 * as STATE_FLOORED with velocityY -10 and half its drift, and the second touchdown of a
	 * floored fighter plays the landing effect once and checks for a knockout.
	 */
	private void onLanded(){
		if(state==STATE_AIRBORNE||state==STATE_AIR_ATTACK){
			setNextState(STATE_LAND);
			velocityX=0;
			velocityY=0;
			stage.addAnimation(x+width/2-22,y,1,0);
			Settings settings=GameScreen.settings;
			settings.playSound(3);
		}else if(state==STATE_KNOCKDOWN){
			setNextState(STATE_FLOORED);
			velocityX/=2;
			velocityY=-10;
			stage.addAnimation(x+width/2-22,y,1,0);
			landed=false;
			Settings settings=GameScreen.settings;
			settings.playSound(3);
		}else if(state==STATE_FLOORED){
			velocityX=0;
			velocityY=0;
			if(!landed){
				landed=true;
				stage.addAnimation(x+width/2-22,y,1,0);
				Settings settings=GameScreen.settings;
				settings.playSound(3);
				if(energy<=0){
					setNextState(STATE_KNOCKED_OUT);
				}
			}
		}
	}
	/**
	 * Acts only when both current and pending states are idle or running, so a held key never
	 * overrides a dash, jump or attack already queued this tick. Fire wins over directions, and a
	 * direction is ignored while its tap counter is at 2.
	 */
	public void processKeyInput(){
		if((state!=STATE_SPAWN&&state!=STATE_RUN)||(nextState!=STATE_SPAWN&&nextState!=STATE_RUN))
			return;
		if(GameScreen.isKeyHeld(GameScreen.KEY_5)||GameScreen.isKeyHeld(GameScreen.FIRE_KEY)){
			cycleAttackPhase();
		}else if(GameScreen.isKeyHeld(GameScreen.KEY_4)||GameScreen.isKeyHeld(GameScreen.LEFT_KEY)){
			if(rightHits!=2){
				setNextState(STATE_RUN);
				velocityX=-speedUnit;
			}
		}else if(GameScreen.isKeyHeld(GameScreen.KEY_6)||GameScreen.isKeyHeld(GameScreen.RIGHT_KEY)){
			if (leftHits!=2){
				setNextState(STATE_RUN);
				velocityX=speedUnit;
			}
		}
	}
	/**
	 * Counts down the timers, adopts any pending state, applies physics, animates and moves, in
	 * that order; the animate step sees the new state with frameIndex 0, and the move uses the
	 * displacement computed before the animate step changed any velocity.
	 */
	public void update(){
		if(invulnerableTime>0)invulnerableTime--;
		if(cooldown>0){
			cooldown--;
			// hitCount is cleared only on the tick cooldown reaches 0.
			if(cooldown==0)
				hitCount=0;
		}
		if(animTimer>0){
			animTimer--;
			if(animTimer==0)
				stepPhase=0;
		}
		// Double-tap example: one right tap sets leftHits to 1 and opens a 5-tick window; a second
		// tap within it makes 2 and starts a dash, otherwise both counters clear here.
		if(guardTimer>0){
			guardTimer--;
			if(guardTimer==0){
				rightHits=0;
				leftHits=0;
			}
		}
		if(state!=nextState){
			state=nextState;
			frameIndex=0;
			// Entering a knockdown launches the fighter up at 16 px per tick with a drift of
			// speedUnit/2 (2 px), signed by reversed.
			if(state==STATE_KNOCKDOWN){
				velocityY=-16;
				velocityX=(reversed)?-speedUnit/2:speedUnit/2;
			}
		}
		gravity=6;
		if(state==STATE_SKILL_2&&kind==4)gravity=0;
		applyGravity();
		computeMove();
		switch(kind){
		case 0:
			animateKind0();
			break;
		case 1:
			animateKind1();
			break;
		case 2:
			animateKind2();
			break;
		case 3:
			animateKind3();
			break;
		case 4:
			animateKind4();
			break;
		}
		moveBy(moveDeltaX,moveDeltaY);
		// Facing left uses the anchorY column as the horizontal offset.
		screenX=x-(facingLeft?anchorY:anchorX);
		screenY=y+spriteOffsetY;
		if(frameIndex==1){
			if(state!=STATE_SKILL_1&&state!=STATE_SKILL_2&&state==STATE_SKILL_3){
			}
		}
	}
	/**
	 * Draws the shadow first, then the composed frame, then extras chosen by frameId and state:
	 * dust puffs on dash frames alternating by frameIndex parity, the spinner during STATE_CHARGE,
	 * the wobble flash during STATE_DAZED, and per-kind skill effects.
	 */
	public void render(){
		byte shadowWidth=shadowRects[kind][frameId][1];
		// Facing left mirrors the shadow offset across the body; adding half the width makes
		// shadowX the center expected by drawShadow.
		int shadowX=(facingLeft?x+width+shadowRects[kind][frameId][0]-shadowWidth:x-shadowRects[kind][frameId][0]);
		shadowX+=shadowWidth/2;
		// The shadow stays on the ground line while the fighter jumps; drawShadow shrinks it with
		// height instead.
		drawShadow(shadowX,Camera.offsetY+Camera.groundY-45-2,shadowWidth,10,200);
		switch(kind){
		case 0:
			drawFrameSprites(screenX,screenY,frameId);
			switch(frameId){
			case 8:
				if(frameIndex%2==0)
					drawPuffs(screenX+(facingLeft?49:-18),y,0,1000);
				else
					drawPuffs(screenX+(facingLeft?55:-12),y,1,1000);
				break;
			case 9:
				if(state==STATE_DASH_BACK){
					if(frameIndex%2==0)
						drawPuffs(screenX+(facingLeft?-18:23),y,2,1000);
					else
						drawPuffs(screenX+(facingLeft?-12:29),y,3,1000);
				}
				break;
			case 13:
				if(state==STATE_CHARGE)
					drawSpinner(screenX+(facingLeft?18:29),screenY-25,1001);
				break;
			case 15:case 16:
				if(state==STATE_DAZED)
					drawFlashRect(x+width/2-18,y,201);
				break;
			case 24:
				if(state!=STATE_SKILL_1&&state==STATE_SKILL_3){
				}else if(state==STATE_SKILL_2&&frameIndex<5){
					drawShieldFrame(screenX+(facingLeft?45:-5),screenY-65,2000);
				}else if(state==STATE_SKILL_2&&frameIndex>=5&&frameIndex<8){
					drawSpark(screenX,screenY,2000);
					sparkIndex++;
					if(sparkIndex>=3)
						sparkIndex=0;
				}
				break;
			}
			break;
		case 1:
			drawFrameSprites(screenX,screenY,frameId);
			switch(frameId){
			case 18:
				if(frameIndex%2==0)
					drawPuffs(screenX+(facingLeft?30:-18),y,0,1000);
				else
					drawPuffs(screenX+(facingLeft?40:-12),y,1,1000);
				break;
			case 19:
				if(frameIndex%2==0)
					drawPuffs(screenX+(facingLeft?10:23),y,2,1000);
				else
					drawPuffs(screenX+(facingLeft?16:29),y,3,1000);
				break;
			case 20:
				if(state==STATE_CHARGE)
					drawSpinner(screenX+(facingLeft?18:14),screenY-34,1001);
				else if(state!=STATE_SKILL_1&&state!=STATE_SKILL_2&&state==STATE_SKILL_3){
				}
				break;
			case 28:case 29:
				if(state==STATE_DAZED)
					drawFlashRect(x+width/2-18,y,201);
				break;
			}
			drawMark(1001);
			break;
		case 2:
			drawFrameSprites(screenX,screenY,frameId);
			switch(frameId){
			case 8:
				if(state==STATE_CHARGE)
					drawSpinner(screenX+(facingLeft?14:28),screenY-28,1001);
				else if(state!=STATE_SKILL_1&&state!=STATE_SKILL_2&&state==STATE_SKILL_3){
				}
				break;
			case 27:
				if(frameIndex%2==0)
					drawPuffs(screenX+(facingLeft?30:-18),y,0,1000);
				else
					drawPuffs(screenX+(facingLeft?40:-12),y,1,1000);
				break;
			case 28:
				if(state==STATE_DASH_BACK){
					if(frameIndex%2==0)
						drawPuffs(screenX+(facingLeft?-18:23),y,2,1000);
					else
						drawPuffs(screenX+(facingLeft?-12:29),y,3,1000);
				}
				break;
			case 32:
			case 33:
				if(state==STATE_DAZED)
					drawFlashRect(x+width/2-18,y,201);
				break;
			}
			break;
		case 3:
			// Lifts kind 3 by 10 px on its first skill's frames 12 and 13; screenY stays changed
			// until the next update recomputes it.
			if(frameId==12&&state==STATE_SKILL_1)
				screenY-=10;
			if(frameId==13&&state==STATE_SKILL_1)
				screenY-=10;
			drawFrameSprites(screenX,screenY,frameId);
			switch(frameId){
			case 31:
				if(frameIndex%2==0)
					drawPuffs(screenX+(facingLeft?30:-18),y,0,1000);
				else
					drawPuffs(screenX+(facingLeft?40:-12),y,1,1000);
				break;
			case 38:
				if(state==STATE_CHARGE)
					drawSpinner(screenX+(facingLeft?16:17),screenY-21,1001);
				else if(state!=STATE_SKILL_1&&state!=STATE_SKILL_2&&state==STATE_SKILL_3){
				}
				break;
			case 40:case 41:
				if(state==STATE_DAZED)
					drawFlashRect(x+width/2-18,y,201);
				break;
			}
			break;
		case 4:
			drawFrameSprites(screenX,screenY,frameId);
			switch(frameId){
			case 7:
				if(state!=STATE_SKILL_1&&state!=STATE_SKILL_2&&state==STATE_SKILL_3){
				}
				break;
			case 19:
				if(state==STATE_CHARGE)
					drawSpinner(screenX+(facingLeft?18:29),screenY-25,1001);
				break;
			case 26:
				if(state==STATE_DASH_BACK){
					if(frameIndex%2==0)
						drawPuffs(screenX+(facingLeft?-18:23),y,2,1000);
					else
						drawPuffs(screenX+(facingLeft?-12:29),y,3,1000);
				}
				break;
			case 27:
				if(frameIndex%2==0)
					drawPuffs(screenX+(facingLeft?49:-18),y,0,1000);
				else
					drawPuffs(screenX+(facingLeft?55:-12),y,1,1000);
				break;
			case 35:case 36:case 37:
				if(state==STATE_DAZED)
					drawFlashRect(x+width/2-18,y,201);
				break;
			// Frames 42 and 43 only occur in kind 4's second skill, so the drop effect is tied to
			// that state.
			case 42:case 43:
				drawDrop(x+width/2,y-14,1000,false);
				break;
			}
			break;
		}
	}
	/**
	 * flip picks column 1 of dropOffsets instead of column 0; each call advances dropIndex, so the
	 * loop runs at the draw rate.
	 */
	public void drawDrop(int drawX,int drawY,int layer,boolean flip){
		Renderer.drawSprite(47,drawX-dropOffsets[dropIndex][flip?1:0],drawY+dropOffsets[dropIndex][3],dropFrames[dropIndex],36,(flip?(byte)1:(byte)0),layer);
		if(++dropIndex>=4)dropIndex=0;
	}
	/**
	 * Restarts the shield frame loop and sets the view's shake to 8.
	 */
	public void resetCycle(){
		cycleIndex=0;
		stage.view.shake=8;
	}
	/**
	 * Only advances cycleIndex through 0 to 2.
	 */
	public void drawShieldFrame(int drawX,int drawY,int layer){
		byte[]frames={0,1,2};
		int frame=cycleIndex%frames.length;
		if(state==STATE_SKILL_2){
		}
		if(++cycleIndex>=frames.length)cycleIndex=0;
	}
	/**
	 * Two spark sprites on either side of the fighter, mirrored with facing and sharing the
	 * current sparkIndex.
	 */
	public void drawSpark(int drawX,int drawY,int layer){
			Renderer.drawSprite(83,drawX+(facingLeft?-25:70),drawY,sparkRects[sparkIndex],36,(facingLeft?(byte)1:(byte)0),layer);
			Renderer.drawSprite(83,drawX+(facingLeft?60:-10),drawY,sparkRects[sparkIndex],36,(facingLeft?(byte)1:(byte)0),layer);
	}
	/**
	 * Style 0 draws three puff pieces and style 1 one piece for forward dashes; styles 2 and 3
	 * flip against facing so the dust trails a backward dash.
	 */
	public void drawPuffs(int drawX,int drawY,int style,int layer){
		switch(style){
		case 0:
			Renderer.drawSprite(32,drawX+(facingLeft?-19:4),drawY-34,puffOffsets[0],36,(facingLeft?(byte)1:(byte)0),layer);
			Renderer.drawSprite(32,drawX+(facingLeft?-5:8),drawY-14,puffOffsets[1],36,(facingLeft?(byte)1:(byte)0),layer);
			Renderer.drawSprite(32,drawX,drawY,puffOffsets[2],36,(facingLeft?(byte)1:(byte)0),layer);
			break;
		case 1:
			Renderer.drawSprite(32,drawX,drawY,puffOffsets[3],36,(facingLeft?(byte)1:(byte)0),layer);
			break;
		case 2:
			Renderer.drawSprite(32,drawX,drawY,puffOffsets[2],36,(!facingLeft?(byte)1:(byte)0),layer);
			break;
		case 3:
			Renderer.drawSprite(32,drawX,drawY,puffOffsets[3],36,(!facingLeft?(byte)1:(byte)0),layer);
			break;
		}
	}
	/**
	 * Direction double taps dash, the up key and keys 1 and 3 jump, and keys 7 to 9 spend one
	 * charge on a skill only while idle; while airborne fire starts one air attack, and in a clash
	 * fire presses are counted.
	 */
	public void handleKeyEvent(int key){
		switch(state){
		case STATE_SPAWN:
		case STATE_RUN:
			switch(key){
			case GameScreen.RIGHT_KEY:case GameScreen.KEY_6:
				leftHits++;
				if(leftHits==1)guardTimer=5;
				leftHits=(byte)Math.min(leftHits,2);
				if(leftHits==2){
					// The dash state depends on facing, but its velocity follows the key: a right
					// double tap always dashes right at 2*speedUnit.
					if(!facingLeft)
						setNextState(STATE_DASH_FORWARD);
					else
						setNextState(STATE_DASH_BACK);
					velocityX=speedUnit*2;
				}
				break;
			case GameScreen.LEFT_KEY:case GameScreen.KEY_4:
				rightHits++;
				if(rightHits==1)guardTimer=5;
				rightHits=(byte)Math.min(rightHits,2);
				if(	rightHits==2){
					if(facingLeft)
						setNextState(STATE_DASH_FORWARD);
					else
						setNextState(STATE_DASH_BACK);
					velocityX=-speedUnit*2;
				}
				break;
			case GameScreen.UP_KEY:case GameScreen.KEY_2:
				guardRaised=false;
				setNextState(STATE_JUMP);
				// The jump's horizontal impulse follows any held direction; the vertical impulse
				// is -30 for every jump.
				if(GameScreen.isKeyHeld(GameScreen.KEY_4)||GameScreen.isKeyHeld(GameScreen.LEFT_KEY)){
					pushX=-speedUnit;
				}else if(GameScreen.isKeyHeld(GameScreen.KEY_6)||GameScreen.isKeyHeld(GameScreen.RIGHT_KEY)){
					pushX=speedUnit;
				}else{
					pushX=0;
				}
				pushY=-30;
				velocityX=0;
				velocityY=0;
				break;
			case GameScreen.KEY_1:
				guardRaised=false;
				setNextState(STATE_JUMP);
				pushX=-speedUnit;
				pushY=-30;
				velocityX=0;
				velocityY=0;
				break;
			case GameScreen.KEY_3:
				guardRaised=false;
				setNextState(STATE_JUMP);
				pushX=speedUnit;
				pushY=-30;
				velocityX=0;
				velocityY=0;
				break;
			}
			// Tested against the current state, so down and the skill keys are ignored while
			// running.
			if(state==STATE_SPAWN){
				switch(key){
				case GameScreen.DOWN_KEY:
					setNextState(STATE_CHARGE);
					break;
				case GameScreen.KEY_7:
					if(ammo>0){
						ammo--;
						setNextState(STATE_SKILL_1);
						invulnerableTime=2;
					}
					break;
				case GameScreen.KEY_8:
					if(ammo>0){
						ammo--;
						setNextState(STATE_SKILL_2);
						invulnerableTime=2;
					}
					break;
				case GameScreen.KEY_9:
					if(ammo>0){
						// Kind 2's third skill starts with an immediate upward velocity of 20 px
						// per tick.
						if(kind==2){
							pushX=0;
							pushY=-20;
							velocityX=0;
							velocityY=0;
							velocityX=pushX;
							velocityY=pushY;
						}
						ammo--;
						setNextState(STATE_SKILL_3);
						invulnerableTime=2;
					}
					break;
				}
			} break;
		case STATE_AIRBORNE:
			switch(key){
			case GameScreen.FIRE_KEY:case GameScreen.KEY_5:
				if(!guardRaised){
					setNextState(STATE_AIR_ATTACK);
					guardRaised=true;
				} break;
			} break;
		case STATE_CLASH:
			switch(key){
			case GameScreen.FIRE_KEY:case GameScreen.KEY_5:
				nudgeCount++;
				break;
			}
			break;
		}
	}
	/**
	 * Stops horizontal motion and advances the three-step combo; stepPhase 2 wraps back to 0 after
	 * the third attack.
	 */
	public void cycleAttackPhase(){
		velocityX=0;
		animTimer=0;
		switch(stepPhase){
		case 0:
			stepPhase=1;
			setNextState(STATE_ATTACK_1);
			break;
		case 1:
			stepPhase=2;
			setNextState(STATE_ATTACK_2);
			break;
		case 2:
			stepPhase=0;
			setNextState(STATE_ATTACK_3);
			break;
		}
	}
	/**
	 * Damages and reacts to a hit, then calls refreshFrame so the new state shows on this tick. A
	 * fighter guarding, or running in the direction reversed marks as away, absorbs the hit while
	 * retreatTimer lasts.
	 */
	public void takeHit(int energyDrop,int animType){
		stepPhase=0;
		int previousX=x;
		// blocking: in combo state, or running away from the attacker
		if(state==STATE_BLOCK||(state==STATE_RUN&&(reversed&&velocityX<0||(!reversed&&velocityX>0)))){
			// Guard break example: from 10, ten blocked hits bring retreatTimer to 0; the eleventh
			// guarded hit deals damage and dazes the fighter, and the timer refills to 10.
			if(retreatTimer>0){
				retreatTimer--;
				setNextState(STATE_BLOCK);
				frameIndex=0;
				velocityX=0;
				Settings settings=GameScreen.settings;
				settings.playSound(1);
			}else{
				Settings settings=GameScreen.settings;
				settings.playSound(0);
				energy-=energyDrop;
				if(energy<=0){
					energy=0;
					setNextState(STATE_KNOCKDOWN);
				}else{
					stage.view.markFrame=2;
					retreatTimer=10;
					velocityX=0;
					velocityY=0;
					setNextState(STATE_DAZED);
					frameIndex=0;
				}
			}recoilFrom(previousX);
		}else{
			Settings settings=GameScreen.settings;
			settings.playSound(0);
			energy-=energyDrop;
			if(energy<=0){
				energy=0;
				setNextState(STATE_KNOCKDOWN);
			}else{
				// Reaction by animType: 0 flinches, or extends a knockdown if already down; 1 and
				// 6 knock down, with recoil only for 1; 2 and 3 flinch with a hop of 16 or 5,
				// which moveBy turns into a knockdown once airborne; 4 and 5 flinch in place; any
				// other value only deals damage.
				switch(animType){
				case 0:
					if(state==STATE_FLOORED|| state ==STATE_KNOCKDOWN){
						setNextState(STATE_KNOCKDOWN);
					}else{
						velocityX=0;
						velocityY=0;
						setNextState(STATE_HIT);
						frameIndex=0;
					}
					recoilFrom(previousX);
					break;
				case 1:
					setNextState(STATE_KNOCKDOWN);
					recoilFrom(previousX);
					break;
				case 2:
					velocityX=0;
					velocityY=-16;
					setNextState(STATE_HIT);
					frameIndex=0;
					break;
				case 3:
					velocityX=0;
					velocityY=-5;
					setNextState(STATE_HIT);
					frameIndex=0;
					break;
				case 4:
					velocityX=0;
					velocityY=0;
					setNextState(STATE_HIT);
					frameIndex=0;
					break;
				case 5:
					velocityX=0;
					velocityY=0;
					setNextState(STATE_HIT);
					frameIndex=0;
					break;
				case 6:
					setNextState(STATE_KNOCKDOWN);
					break;
				}
			}
			// Spark placed at random in the middle half of the body's width and in a band from a
			// quarter of its height above y, e.g. for width 20 at x+5+[0,9]-12.
			stage.addAnimation(x+width/4+randomInt(width/2)-12,y-randomInt(height/2)-height/4,2,(reversed?1:0));
			cooldown=20;
			hitCount++;
		}
		refreshFrame();
		stage.addAnimation(x+width/4+randomInt(width/2)-12,y-randomInt(height/2)-height/4,0,0);
	}
	/**
	 * Converts a full meter into a charge: 98+2 reaches 100, ammo goes up by one and progress
	 * drops to 0; at 5 charges the meter is held at 99 instead.
	 */
	public void addCharge(int amount){
		chargeProgress+=amount;
		if(chargeProgress>=chargeThreshold){
			if(ammo<5){
				ammo++;
				chargeProgress-=chargeThreshold;
			}else{
				chargeProgress=chargeThreshold-1;
			}
		}
	}
	/**
	 * Adopts the pending state at once, runs one animate step and rebuilds anchor, boxes and
	 * sprite origin without moving; that animate step consumes frameIndex 0, so the next update
	 * continues from step 1.
	 */
	public void refreshFrame(){
		if(state!=nextState){
			state=nextState;
			frameIndex=0;
			if(state==STATE_KNOCKDOWN){
				velocityY=-16;
				velocityX=(reversed)?-speedUnit/2:speedUnit/2;
			}
		}
		switch(kind){
		case 0:
			animateKind0();
			break;
		case 1:
			animateKind1();
			break;
		case 2:
			animateKind2();
			break;
		case 3:
			animateKind3();
			break;
		case 4:
			animateKind4();
			break;
		}
		loadFrameRects(frameId);
		hitRect=getHitBox(kind,frameId);
		bodyRect=getBodyBox(kind,frameId);
		screenX=x-(facingLeft?anchorY:anchorX);
		screenY=y+spriteOffsetY;
	}
	/**
	 * Stops walking, and separately cancels a charge in progress.
	 */
	public void resetIdle(){
		if((state==STATE_SPAWN||state==STATE_RUN)&&(nextState==STATE_SPAWN||nextState==STATE_RUN)){
			setNextState(STATE_SPAWN);
			velocityX=0;
		}if(state==STATE_CHARGE||nextState==STATE_CHARGE){
			setNextState(STATE_SPAWN);
			velocityX=0;
		}
	}
	/**
	 * Frame must be a valid row of this kind's frameRects table.
	 */
	public void loadFrameRects(int frame){
		anchorX=frameRects[kind][frame][0];
		anchorY=frameRects[kind][frame][1];
		spriteWidth=frameRects[kind][frame][2];
		spriteOffsetY=frameRects[kind][frame][3];
	}
	/**
	 * Walks the frame's five-byte groups; facing left uses the facing-left x offset and inverts
	 * the flip bit with XOR 1. A negative frame draws nothing.
	 */
	public void drawFrameSprites(int drawX,int drawY,int frame){
		if(frame<0)
			return;
		for(int i=0;i<frameSequences[kind][frame].length;i+=5){
			byte flipped=(byte)(frameSequences[kind][frame][i+4]^1);
			int region=Renderer.unsigned(frameSequences[kind][frame][i]);
			Renderer.drawRegion(renderMode,drawX+frameSequences[kind][frame][i+(facingLeft?3:1)],drawY+frameSequences[kind][frame][i+2],Renderer.unsigned(regionSheets[kind][region][0]),Renderer.unsigned(regionSheets[kind][region][1]),Renderer.unsigned(regionSheets[kind][region][2]),Renderer.unsigned(regionSheets[kind][region][3]),36,(facingLeft?flipped:frameSequences[kind][frame][i+4]),200);
		}
	}
	public void drawShadow(int centerX,int baseY,int shadowWidth,int shadowHeight,int layer){
		// Odd frame counts shrink the shadow by 2 px in width and 1 px in height for a flicker;
		// height also loses 1 px per 10 px above the ground, so with height 10 the shadow
		// disappears from 100 px up, or 90 px on odd frames.
		shadowWidth+=(GameMIDlet.frameCounter%2==0?0:-2);
		shadowHeight+=(GameMIDlet.frameCounter%2==0?0:-1)-(Camera.groundY-45-y)/10;
		if(shadowHeight<=0)return;
		Renderer.fillArc((byte)2,centerX-shadowWidth/2,baseY+shadowHeight/2,shadowWidth,shadowHeight,0,360,true,36,3881787,layer);
	}
	/**
	 * Each call advances shieldIndex, wrapping after the fifth step.
	 */
	public void drawSpinner(int drawX,int drawY,int layer){
		Renderer.drawSprite(80,drawX-shieldOffsets[shieldIndex][0],drawY+shieldOffsets[shieldIndex][3],shieldFrames[shieldIndex],36,(byte)0,layer);
		if(++shieldIndex>=5)
			shieldIndex=0;
	}
	/**
	 * Only records the request; update or refreshFrame makes it current and resets frameIndex.
	 */
	public void setNextState(byte newState){
		nextState=newState;
		canAct=false;
	}
	/**
	 * While idle or running: maybe guard against a live opponent attack, otherwise pick a
	 * reachable action weighted by difficulty or move idly; while airborne: maybe air attack when
	 * a sample air-attack box reaches the opponent.
	 */
	public void updateAi(Fighter other){
		if(pauseTicks>0){
			pauseTicks--;
			return;
		}
		switch(state){
		case STATE_SPAWN:
		case STATE_RUN:
			int roll=randomInt(100);
			// Guards only when the opponent has a live attack box (nonzero width) overlapping this
			// body widened by 5 px on each side.
			if(roll<actionWeights[stage.difficulty][3]&&other.hitRect[2]!=0&&(Renderer.rectsOverlap(bodyRect[0]-5,bodyRect[1],bodyRect[2]+10,bodyRect[3],other.hitRect[0],other.hitRect[1],other.hitRect[2],other.hitRect[3]))){
				// When not ahead on energy with 30 or less on the countdown, the fighter skips
				// both guarding and attacking this tick.
				if(energy<=other.energy&&stage.countdown<=30)
					return;
				startBlock();
				return;
			}
			byte[]hits=findHitIndices(other);
			if(hits==null){
				aiIdle(other);
				break;
			}
			roll=(randomInt(100));
			if(roll<actionWeights[stage.difficulty][1]){
				aiIdle(other);break;
			}
			byte choice=hits[randomInt(hits.length)];
			// Action 0, the basic combo, is taken whenever chosen; a skill needs a further roll
			// under column 2 of actionWeights, else the fighter idles.
			if(choice!=0){
				roll=(randomInt(100));
				if(roll<actionWeights[stage.difficulty][2]){
					runAiAction(choice);
					break;
				}else{
					aiIdle(other);
					break;
				}
			}
			runAiAction(choice);break;
		case STATE_AIRBORNE:
			// One air-attack frame per kind, indexed by kind, used to test reach before jumping in
			// with a fire press.
			byte[]probeFrames={29,14,8,14,22};
			short[]probe = getHitBox(kind,probeFrames[kind]);
			if(Renderer.rectsOverlap(probe[0],probe[1],probe[2],probe[3],other.bodyRect[0],other.bodyRect[1],other.bodyRect[2],other.bodyRect[3])){
				roll=(randomInt(100));
				if(roll<actionWeights[stage.difficulty][0])
					handleKeyEvent(GameScreen.KEY_5);
			}break;
		}
	}
	/**
	 * Returns the action indices, in order, whose reach probe overlaps the opponent's body,
	 * skipping skills when no charges remain, or null when none reach. Facing left mirrors a
	 * probe: for x=100, width 20 and {20,-15,60,60}, it starts at 120 facing right and
	 * 100+20-20-60=40 facing left.
	 */
	public byte[]findHitIndices(Fighter other){
		byte[]found=new byte[4];
		int count=0;
		for(int i=0;i<attackRects[kind].length;i++){
			if(Renderer.rectsOverlap((facingLeft?x+width-attackRects[kind][i][0]-attackRects[kind][i][2]:x+attackRects[kind][i][0]),y+attackRects[kind][i][1],attackRects[kind][i][2],attackRects[kind][i][3],other.bodyRect[0],other.bodyRect[1],other.bodyRect[2],other.bodyRect[3])){
				if(i!=0&&ammo<=0)
					continue;
				found[count]=(byte)i;
				count++;
			}
		}
		if(count>0){
			byte[]result=new byte[count];
			for(int j=0;j<count;j++){
				result[j]=found[j];
			}
			return result;
		}
		return null;
	}
	public void resetToIdle(){
		setNextState(STATE_SPAWN);
		velocityX=0;
	}
	/**
	 * Maps action 0 to the combo and 1 to 3 to keys 7 to 9, so the AI pays the same charge costs
	 * as a player.
	 */
	public void runAiAction(int action){
		switch(action){
		case 0:
			cycleAttackPhase();break;
		case 1:
			handleKeyEvent(GameScreen.KEY_7);
			break;
		case 2:
			handleKeyEvent(GameScreen.KEY_8);
			break;
		case 3:
			handleKeyEvent(GameScreen.KEY_9);
			break;
		}
	}
	public void startBlock(){
		setNextState(STATE_BLOCK);
		velocityX=0;
		velocityY=0;
	}
	/**
	 * 10% stop, 30% approach, 60% retreat, then a 5-tick pause before the next decision.
	 */
	public void aiIdle(Fighter other){
		switch(state){
		case STATE_SPAWN:
		case STATE_RUN:
			velocityX=0;
			velocityY=0;
			int roll=(randomInt(100));
			if(roll<10)resetToIdle();
			else if(roll<40)aiApproach(other);
			else aiRetreat(other);
			pauseTicks=5;break;
		}
	}
	/**
	 * 60% walk away, 20% dash away at twice speedUnit using STATE_DASH_FORWARD, 20% diagonal jump
	 * via key 1 or 3.
	 */
	public void aiRetreat(Fighter other){
		int roll=randomInt(100);
		if(roll<60){
			setNextState(STATE_RUN);
			velocityX=(reversed?speedUnit:-speedUnit);
		}else if(roll<80){
			setNextState(STATE_DASH_FORWARD);
			velocityX=2*(reversed?speedUnit:-speedUnit);
		}else{
			handleKeyEvent(!reversed?GameScreen.KEY_1:GameScreen.KEY_3);
		}
	}
	/**
	 * Mirror of aiRetreat: 60% walk closer, 20% dash closer using STATE_DASH_BACK, 20% diagonal
	 * jump toward the opponent.
	 */
	public void aiApproach(Fighter other){
		int roll=(randomInt(100));
		if(roll<60){
			setNextState(STATE_RUN);
			velocityX=(reversed?-speedUnit:speedUnit);
		}else if(roll<80){
			setNextState(STATE_DASH_BACK);
			velocityX=2*(reversed?-speedUnit:speedUnit);
		}else{
			handleKeyEvent(reversed?GameScreen.KEY_1:GameScreen.KEY_3);
		}
	}
	/**
	 * The unsigned shift makes the value non-negative before the remainder, so the result lies in
	 * [0, bound); a bound of 0 throws ArithmeticException.
	 */
	public static int randomInt(int bound){
		return (CombatScreen.random.nextInt()>>>1)%bound;
	}
	/**
	 * Returns the world-space attack rectangle for a frame, mirrored when facing left; frames
	 * without a listed box give a zero-size rectangle at the body's edge, which updateAi treats as
	 * no attack. Some frames are shared between states, so their box depends on state as well.
	 */
	public short[]getHitBox(int fighterKind,int frame){
		short[]box={0,0,0,0};
		switch(fighterKind){
		case 0:
			switch(frame){
			case 17:
				box=new short[]{20,-18,55,42};
				break;
			case 21:
				box=new short[]{28,-20,60,43};
				break;
			case 24:
				switch(state){
				case STATE_SKILL_2:
					box=new short[]{-20,-20,80,80};
					break;
				case STATE_SKILL_3:
					box=new short[]{0,-20,40,40};
					break;
				}break;
			case 25:
				box=new short[]{20,0,60,43};
				break;
			case 29:
				box=new short[]{0,-18,57,60};
				break;
			case 32:case 33:case 34:case 35:
				box=new short[]{10,-20,70,70};
				break;
			}
			break;
		case 1:
			switch(frame){
			case 8:
				box=new short[]{20,-14,46,15};
				break;
			case 10:
				if(state==STATE_SKILL_3)
					box=new short[]{20,-24,46,8};
				break;
			case 14:
				box=new short[]{20,0,41,53};
				break;
			case 21:
				box=new short[]{20,-22,58,10};
				break;
			case 35:
				box=new short[]{0,-26,46,36};
				break;
			}
			break;
		case 2:
			switch(frame){
			case 5:
				box=new short[]{0,-35,77,6};
				break;
			case 6:
				box=new short[]{19,-35,61,4};
				break;
			case 7:
				box=new short[]{49,-35,26,2};
				break;
			case 9:
				box=new short[]{39,0,30,54};
				break;
			case 10:
				box=new short[]{39,0,30,36};
				break;
			case 11:
				box=new short[]{39,0,20,19};
				break;
			case 12:
				box=new short[]{6,0,53,32};
				break;
			case 13:
				box=new short[]{43,-62,30,35};
				break;
			case 14:
				box=new short[]{43,-62,16,20};
				break;
			case 15:
				box=new short[]{10,7,50,51};
				break;
			case 16:
				box=new short[]{41,0,29,19};
				break;
			case 17:
				box=new short[]{48,-42,34,35};
				break;
			case 18:
				box=new short[]{12,-48,84,19};
				break;
			case 20:
				box=new short[]{14,0,26,58};
				break;
			case 21:
				box=new short[]{14,-58,26,43};
				break;
			case 22:
				box=new short[]{14,-58,26,24};
				break;
			}
			break;
		case 3:
			switch(frame){
			case 14:
				box=new short[]{10,-5,38,45};
				break;
			case 18:
				box=new short[]{18,-5,36,60};
				break;
			case 22:
				box=new short[]{18,-13,40,25};
				break;
			case 25:
				if(state==STATE_SKILL_3)
					box=new short[]{18,0,40,60};
				else
					box=new short[]{18,-15,36,80};
				break;
			case 26:case 27:
				if(state==STATE_SKILL_3)
					box=new short[]{18,0,40,60};
				break;
			case 28:
				box=new short[]{18,0,36,60};
				break;
			case 30:
				box=new short[]{5,0,38,70};
				break;
			case 35:case 36:case 37:
				box=new short[]{20,0,30,55};
				break;
			}
			break;
		case 4:
			switch(frame){
			case 9:
				box=new short[]{20,-21,83,7};
				break;
			case 15:
				box=new short[]{9,-18,55,42};
				break;
			case 20:
				box=new short[]{28,0,55,43};
				break;
			case 22:
				box=new short[]{0,-18,57,42};
				break;
			case 42: case 43:
				box=new short[]{-32,0,77,46};
				break;
			}
			break;
		}
		return new short[]{(short)(facingLeft?x+width-box[0]-box[2]:x+box[0]),(short)(y+box[1]),box[2],box[3]};
	}
	/**
	 * Same mirroring as getHitBox, but the offsets come from this kind's hitBoxes table row for
	 * the frame.
	 */
	public short[]getBodyBox(int fighterKind,int frame){
		byte[]box=hitBoxes[fighterKind][frame];
		return new short[]{(short)(facingLeft?x+width-box[0]-box[2]:x+box[0]),(short)(y+box[1]),box[2],box[3]};
	}
	/**
	 * Restarts the marker's three-step animation at the given point.
	 */
	public void setMark(int markX,int markY,int markStyle){
		markVisible=true;
		this.markX=markX;
		this.markY=markY;
		markFrame=0;
		this.markStyle=markStyle;
	}
	/**
	 * Draws a 3 px horizontal strip 26 px above the ground line and the marker sprite; style 0
	 * flips it and uses offset column 1. After three draws the marker hides.
	 */
	public void drawMark(int layer){
		if(!markVisible)
			return;
		Renderer.drawPanel((byte)1,0,Camera.groundY-45-26,400,3,true,36,0xffffff,layer);
		Renderer.drawSprite(28,markX-markOffsets[markFrame][markStyle==0?1:0],markY+markOffsets[markFrame][3],markFrames[markFrame],36,(markStyle==0?(byte)1:(byte)0),layer);
		if(++markFrame>=3){
			markFrame=0;
			markVisible=false;
		}
	}
	/**
	 * Same as drawFrameSprites but with an explicit facing: 0 draws as facing left, any other
	 * value as facing right; there is no negative-frame check.
	 */
	public void drawFrameSpritesFacing(int drawX,int drawY,int frame,int facing){
		for(int i=0;i<frameSequences[kind][frame].length;i+=5){
			byte flipped=(byte)(frameSequences[kind][frame][i+4]^1);
			int region=Renderer.unsigned(frameSequences[kind][frame][i]);
			Renderer.drawRegion(renderMode,drawX+frameSequences[kind][frame][i+(facing==0?3:1)],drawY+frameSequences[kind][frame][i+2],Renderer.unsigned(regionSheets[kind][region][0]),Renderer.unsigned(regionSheets[kind][region][1]),Renderer.unsigned(regionSheets[kind][region][2]),Renderer.unsigned(regionSheets[kind][region][3]),36,(facing==0?flipped:frameSequences[kind][frame][i+4]),200);
		}
	}
	/**
	 * The source row steps down 19 px per frame count modulo 3, giving a three-step loop drawn
	 * above the body's top.
	 */
	private void drawFlashRect(int drawX,int drawY,int layer){
		Renderer.drawSprite(8,drawX,drawY-height,0,19*(GameMIDlet.frameCounter%3),35,19,36,(byte)0,layer);
	}
}
