import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class CombatScreen
{

	/** Screen reference */
	GameScreen game;

	static Random random;
	static Camera view;
	
	static Fighter[] players;
	
	static int[][] unlocked;
	
	static
	{
		// Random generator for gameplay
		random = new Random();
		
		// Players
		players = new Fighter[2];
		
		// Init unlocked
		unlocked = new int[6][6];
			
		// First column is unlocked by default
		for( int i = 0; i < 5; i++ )
		{
			unlocked[i][0] = 1;
		}
	}
	
	/*****************************************
	*
	*	COMBAT STATES
	*
	******************************************/
	/** Fighters walk in before the round. */
	public static final byte STATE_INTRO = 0;
	/** State before start. */
	public static final byte STATE_READY = 1;
	/** State during fight */
	public static final byte STATE_FIGHT = 2;
	/** State after the round has been decided */
	public static final byte STATE_ROUND_END = 3;
	public static final byte STATE_KO = 6;
	/** State after a knock-out, until a fighter lands */
	public static final byte STATE_KO_FALL = 7;

	static byte state = 0;
	static byte nextState = 0;
	static byte previousState = 0;
	static int countdown;
	static int difficulty = 1;
	
	/** Frame counter for the intro and result sequences */
	static byte frame;
	
	/** Clash banner timer */
	public int bannerTimer = 0;
	/** Clash point */
	int midX;
	
	/** Range of clash */
	public static final int CLASH_RANGE = 60;
	
	/** Turn to left side */
	public static final byte DIR_LEFT = 0;
	
	/** Turn to right side */
	public static final byte DIR_RIGHT = 1;

	/** Rounds played, selects the round-number frame */
	static int tick;

	/*****************************************
	*
	*	ANIMATION TYPES
	*
	******************************************/
	public static final byte ANIM_GUARD = 0;
	public static final byte ANIM_BLOCK = 1;
	public static final byte ANIM_IMPACT = 2;
	public static final byte ANIM_SHOCK = 3;
	public static final byte ANIM_KICK = 4;
	public static final byte ANIM_SLAP = 5;
	public static final byte ANIM_PUNCH = 6;

	public CombatScreen()
	{
		game = GameScreen.instance;
		view = new Camera( 240, 320, this );
	}

	public void onTimer( int time )
	{

	}
	
	/*****************************************
	*
	*	COMBAT FUNCTIONS
	*
	******************************************/
	/** Check if knockout has occurred. */
	public void checkRoundEnd()
	{
		if( (players[0].energy <= 0) || (players[1].energy <= 0) )
		{
			// Knock-out.
			setState( STATE_KO_FALL );
			view.shakeTimer = 10;
			GameMIDlet.delayTimer = 200;
			
			if( players[0].energy > players[1].energy ) players[0].roundsWon++;
			else players[1].roundsWon++;
			
			return;
		}
		
		if( countdown <= 0 && players[0].y == Camera.groundY - 45 && players[1].y == Camera.groundY - 45 )
		{
			players[0].velocityX = 0;
			players[0].velocityY = 0;
			players[1].velocityX = 0;
			players[1].velocityY = 0;
		
			// Time up
			if( players[0].energy > players[1].energy )
			{
				players[0].setNextState( Fighter.STATE_WIN );
				players[1].setNextState( Fighter.STATE_LOSE );
			}
			else
			{
				players[1].setNextState( Fighter.STATE_WIN );
				players[0].setNextState( Fighter.STATE_LOSE );
			}
			
			// The winner gets a round.
			if( players[0].energy > players[1].energy ) players[0].roundsWon++;
			else players[1].roundsWon++;
			
			setState( STATE_ROUND_END );
		}
	}

	/*****************************************
	*
	*	PHASE LOADING HANDLERS
	*
	******************************************/
	public void onPhase(int phaseId)
	{
		switch (phaseId)
		{
			case 0:
				Renderer.releaseImages();
				animations.removeAllElements();
				rightEffects.removeAllElements();
				leftEffects.removeAllElements();
				System.gc();
				break;
			case 1:
				for (int i = 0; i < 2; i++)
				{
					players[i] = new Fighter(this, game.pendingPair[i], i);
				}
				updatePlayers();
				break;
			case 2:
				tick = 0;
				resetRound();
				break;
			default:
				break;
		}
	}
	
	public void updatePlayers()
	{
		// Left side
		setPlayerSprite(players[0], 0);
		
		// Right side
		if (players[1].kind == players[0].kind)
		{
			setPlayerSprite(players[1], 1);
		}
		else
		{
			setPlayerSprite(players[1], 0);
		}
	}
	
	private void setPlayerSprite(Fighter fighter, int mode)
	{
		byte[] spriteIds = new byte[]{'.', '0', '1', '2', '3'};
		switch (mode)
		{
			case 0:
				fighter.renderMode = spriteIds[fighter.kind];
				Renderer.getImage(fighter.renderMode);
				break;
			case 1:
				Renderer.setImage(loadImage(spriteIds[fighter.kind], fighter.kind), fighter.renderMode);
				break;
			default:
				break;
		}
	}
	
	/*******************************************
	 * 	KEY HANDLER 
	 * 
	 *******************************************/
	/** Key press reaction */ 
	public void onKeyPressed(int keyCode)
	{
		switch (state)
		{
		case STATE_FIGHT:
		{
			if (countdown <= 0) return;
			
			players[0].handleKeyEvent(keyCode);
			
			switch (keyCode)
			{
				case GameScreen.SOFT_RIGHT_KEY:
					
					GameScreen.setScreen( GameScreen.STATE_PAUSED );
					return;
					
				case GameScreen.SOFT_LEFT_KEY:
					{
					GameScreen.setScreen( GameScreen.STATE_PAUSE_MENU );
					return;
					}
			}
		}
		}
	}
	
	/** Resets player one's idle input. */
	public void onKeyReleased(int keyCode)
	{
		players[0].resetIdle();
	}
	
	/** 
	 * Check for clash 
	 */
	public boolean checkClash()
	{
		if (players[0].state == Fighter.STATE_ATTACK_1 && players[1].state == Fighter.STATE_ATTACK_1)
		{
			if (Math.abs((players[0].x + players[0].width/2) - players[1].x - players[1].width/2) < CLASH_RANGE)
			{
				// Put both into the clash state
				players[0].setNextState( Fighter.STATE_CLASH );
				players[1].setNextState( Fighter.STATE_CLASH );
				players[0].nudgeCount = 0;
				players[1].nudgeCount = 0;
				
				// Get center point
				midX = ((players[0].x + players[0].width / 2) + (players[1].x + players[1].width / 2)) / 2;
				// Restrict to map bounds
				midX = Math.max(50, midX);
				midX = Math.min((Camera.worldWidth - 50), midX);
				
				// Place players on opposite sides
				placePlayer(midX, players[0], players[0].x < players[1].x);
				placePlayer(midX, players[1], players[1].x <= players[0].x);
				
				// Start timer
				bannerTimer = 30;
				
				view.effectType = 2;
				
				// Vibrate
				GameScreen.settings.vibrate(1);
				return true; // clash occurred
			}
		}
		return false;
	}
	
	/**
	 * Place a player on one side of the clash point
	 */
	public void placePlayer(int centerX, Fighter fighter, boolean leftSide)
	{
		byte[] offsets = new byte[]{'\u001e', '\u0018', '\u0017', '\u001b', '\u0013'};
		if (leftSide)
		{
			fighter.x = centerX - (int) offsets[fighter.kind] - (fighter.width / 2);
			fighter.facingLeft = false;
		}
		else
		{
			fighter.x = centerX + (int) offsets[fighter.kind] - (fighter.width / 2);
			fighter.facingLeft = true;
		}
	}
	
	/**
	 * 
	 * Handle clash timing. 
	 */
	public void tickBanner()
	{
		--bannerTimer;
		if (bannerTimer <= 0)
		{
			byte[] nudgePower = new byte[]{'\n', '\u000f', '\u0014'};
			// Nudge power for the opponent depends on difficulty.
			players[1].nudgeCount = (int) nudgePower[difficulty];
			if (players[0].nudgeCount > players[1].nudgeCount)
			{
				players[0].setNextState( Fighter.STATE_SPAWN );
				players[1].setNextState( Fighter.STATE_DAZED );
			}
			else
			{
				players[1].setNextState( Fighter.STATE_SPAWN );
				players[0].setNextState( Fighter.STATE_DAZED );
			}
		}
	}
	
	/**
     * Test whether the defender was struck by the attacker's hit box.
     */
	public void checkHit(Fighter defender, Fighter attacker)
	{
		if (attacker.hitRect[2] != 0 && defender.invulnerableTime == 0 &&  Renderer.intersects(defender.bodyRect[0], defender.bodyRect[1], defender.bodyRect[2], defender.bodyRect[3], attacker.hitRect[0], attacker.hitRect[1], attacker.hitRect[2], attacker.hitRect[3]))
		{
			// An attack that has already registered its hit does nothing more.
            if (attacker.canAct == false)
			{
				// These states register only one hit.
				if (attacker.state == Fighter.STATE_ATTACK_1 || attacker.state == Fighter.STATE_ATTACK_2 || attacker.state == Fighter.STATE_ATTACK_3)
				{
					attacker.canAct = true;
				}
				
				int actionType = 0;

				switch (attacker.state)
				{
					case Fighter.STATE_SKILL_2:
						switch (attacker.kind)
						{
							case 0:
							case 3:
								actionType = 2;
								break;
							case 2:
								actionType = 1;
								break;
							case 4:
								actionType = 3;
								break;
						}
						// falls through
					case Fighter.STATE_SKILL_1:
						if (attacker.kind == 1)
						{
							actionType = 3;
						}
						break;
					case Fighter.STATE_SKILL_3:
						if (attacker.kind == 2)
						{
							actionType = 3;
						}
						break;
					case Fighter.STATE_ATTACK_3:
						actionType = 1;
						break;
				}
				// Perform actions (and damage inflicted)
				defender.takeHit(attacker.hitDamage, actionType);
				defender.addCharge( 7 );
				attacker.addCharge( 10 );			
			}
		}
	}
	
	/**
     * Test whether an effect struck a fighter.
     */
	public void checkEffectHits()
	{
		// Effects hitting the right player
		if (players[1].invulnerableTime == 0)
		{
			for (int index = rightEffects.size() - 1; index >= 0; --index)
			{
				int[] effectCoordinates = (int[]) rightEffects.elementAt(index);
				if (effectCoordinates[9] != 1 && Renderer.intersects(effectCoordinates[0], effectCoordinates[1], effectCoordinates[4], effectCoordinates[5], players[1].bodyRect[0], players[1].bodyRect[1], players[1].bodyRect[2], players[1].bodyRect[3]))
				{
					players[1].takeHit(effectCoordinates[6], 1);
					effectCoordinates[9] = 1;
					players[0].addCharge( 10 );
					players[1].addCharge( 7 );
				}
			}
		}
		
		// Effects hitting the left player
		if (players[0].invulnerableTime == 0)
		{
			for (int index = leftEffects.size() - 1; index >= 0; --index)
			{
				int[] effectCoordinates = (int[]) leftEffects.elementAt(index);
				if (effectCoordinates[9] != 1 && Renderer.intersects(effectCoordinates[0], effectCoordinates[1], effectCoordinates[4], effectCoordinates[5], players[0].bodyRect[0], players[0].bodyRect[1], players[0].bodyRect[2], players[0].bodyRect[3]))
				{
					players[0].takeHit(effectCoordinates[6], 1);
					effectCoordinates[9] = 1;
					players[0].addCharge( 7 );
					players[1].addCharge( 10 );
				}
			}
		}
	}

	/*****************************************
	*
	*	UPDATE SCREEN LOGIC
	*
	******************************************/
	public void playIntro()
	{
		switch( introStep )
		{
			case 0:
				players[0].setNextState( Fighter.STATE_DASH_FORWARD );
				players[0].velocityX = players[0].speedUnit * 2;
				players[1].setNextState( Fighter.STATE_DASH_FORWARD );
				players[1].velocityX = -players[1].speedUnit * 2;
				break;
			case 3:
				players[0].velocityX = 0;
				players[0].setNextState( Fighter.STATE_ATTACK_2 );
				players[1].velocityX = 0;
				players[1].setNextState( Fighter.STATE_ATTACK_2 );
				break;

			case 7:
				players[0].setNextState( Fighter.STATE_ATTACK_3 );
				players[1].setNextState( Fighter.STATE_ATTACK_3 );
				break;
			case 14:
				setState( STATE_READY );
				return;
		}
		++introStep;
	}
	
	/** Frames of the clash banner */
	byte blinkFrames[][] = new byte[][] { { 0, 0,  41, 25 }, { 0, 25, 41, 16 } }; 
	static Vector rightEffects;
	static Vector leftEffects;
	
	static byte kickFrames[][];
	static byte slashFrames[][];
	static byte guardFrames[][];
	static byte blockFrames[][];
	static byte idleFrames[][];
	static byte flashFrames[][];
	static byte spinFrames[][];
	static byte jumpFrames[][];
	static byte hitFrames[][];

	static
	{
		frame = 0;
		rightEffects = new Vector( );
		leftEffects = new Vector( );
		kickFrames = new byte[][] { { 0, 0, 17, 61 }, { 17, 0, 26, 43 }, { 17, 44, 38, 16 } };
		slashFrames = new byte[][] { { 0, 51, 22, 20 }, { 22, 5, 19, 69 }, { 41, 1, 20, 73 }, { 61, 0, 21, 76 } };
		guardFrames = new byte[][] { { 0, 0, 51, 60 }, { 51, 0, 51, 60 }, { 102, 0, 51, 60 } };
		blockFrames = new byte[][] { { 0, 0, 62, 45 }, { 62, 0, 62, 45 } };
		idleFrames = new byte[][] { { 0, 0, 52, 37 }, { 0, 37, 52, 36 }, { 0, 73, 52, 32 } };
		flashFrames = new byte[][] { { 0, 0, 24, 24 }, { 25, 0, 14, 24 }, { 40, 0, 8, 24 }, { 49, 0, 2, 24 } };
		spinFrames = new byte[][] { { 0, 26, 16, 16 }, { 16, 16, 27, 26 }, { 43, 0, 31, 42 }, { 0, 6, 15, 16 } };
		jumpFrames = new byte[][] { { 0, 21, 7, 15 }, { 7, 14, 9, 22 }, { 16, 5, 12, 31 }, { 28, 0, 16, 36 }, { 44, 0, 16, 36 } };
		hitFrames = new byte[][] { { 0, 6, 29, 38 }, { 30, 0, 33, 44 }, { 63, 4, 22, 40 }, { 86, 14, 19, 30 } };
	}

  /** Step counter of the intro sequence. */
	int introStep;
	
	/** Requests a state change, applied on the next update. */
	public void setState( byte newState )
	{
		nextState = newState;
	    frame = 0;
	}

	/**
	 * Update SM
	 */
	public void update()
	{
		// Describe state transitions
		if( state != nextState )
		{
			previousState = state;
			state = nextState;
		}
		
		// Main function
		switch( state )
		{
			// Show intro
			case STATE_INTRO:
				playIntro();
				players[0].update();
				players[1].update();
				break;

			case STATE_READY:
				// Move players in place 
				players[0].update();
				players[1].update();
				break;
				
			// Play
			case STATE_FIGHT:
			{
				// Decrease timer
				if( GameScreen.mode == 0 && countdown > 0 )
				{
					--countdown;
				}

				// Mode 2 keeps the opponent's energy topped up
				if (GameScreen.mode == 2 && players[1].energy < players[1].maxEnergy * 3/ 4)
				{
					players[1].energy = players[1].maxEnergy;
				}
				
				// Skip the rest while the camera is frozen
				if( view.freezeTimer > 0 ) return;
				
				// Which side each fighter is on
				boolean leftOfOpponent = ( players[0].x + players[0].width / 2 < players[1].x + players[1].width / 2 );
				players[0].reversed = leftOfOpponent;
				players[1].reversed = !leftOfOpponent;
				if (players[0].state == Fighter.STATE_SPAWN || players[0].state == Fighter.STATE_RUN)
				{
					players[0].facingLeft = !leftOfOpponent;
				}
				if (players[1].state == Fighter.STATE_SPAWN || players[1].state == Fighter.STATE_RUN)
				{
					players[1].facingLeft = leftOfOpponent;
				}


				// Update P1 input
				players[0].processKeyInput();
				// Update fighters
				players[0].update();

				// Mode 2 disables the opponent's AI
				if (GameScreen.mode != 2)
				{
					// Update P2 AI logic
					players[1].updateAi(players[0]);
				}

				players[1].update();

				// Move effects
				moveEffects(rightEffects);
				moveEffects(leftEffects);

				// Update clash timer
				if (bannerTimer > 0)
				{
					tickBanner();
				}
				// If there is no clash check attack hit
				else if (!checkClash())
				{
					// Check to see if there was a hit.
					checkHit(players[0], players[1]);
					// Check to see if there was a hit.
					checkHit(players[1], players[0]);
					checkEffectHits();
				}
				// Check knock-out
				checkRoundEnd();

				// Follow the midpoint between the fighters
				view.follow((players[0].x + players[0].width / 2 + players[1].x + players[1].width / 2) / 2, 0);
				
				break;
			}

			case STATE_ROUND_END:

				players[0].update();
				players[1].update();
				break;

			// After a knock-out
			case STATE_KO_FALL:
			{
				boolean leftOfOpponent = players[0].x + players[0].width / 2 < players[1].x + players[1].width / 2;
				players[0].reversed = leftOfOpponent;
				players[1].reversed = !leftOfOpponent;
				
				// Update fighters
				players[0].update();
				players[1].update();

				if (players[0].y == Camera.groundY - 45 && players[1].y == Camera.groundY - 45 && (players[0].state == Fighter.STATE_KNOCKED_OUT || players[1].state == Fighter.STATE_KNOCKED_OUT))
				{
					if (players[0].energy > players[1].energy)
					{
						players[0].setNextState( Fighter.STATE_WIN );
					}
					else
					{
						players[1].setNextState( Fighter.STATE_WIN );
					}
					players[0].velocityX = 0;
					players[0].velocityY = 0;
					players[1].velocityX = 0;
					players[1].velocityY = 0;
					setState( STATE_ROUND_END );
				}
				break;
			}
		}

		view.targetY = Math.min(players[0].y, players[1].y);
	}

	/**
	 * Draw intro animation.  
	 */
	public void drawIntro(int x, int y, int depth)
	{
		if( frame < 10 )
		{
			Renderer.drawImage( 57, x + 120, y + 62, Graphics.TOP | Graphics.HCENTER, (byte) 0, depth );
			Renderer.drawRegion( 58, x + 120, y + 62 - 5, tick * 28, 0, 28, 33, Graphics.TOP | Graphics.HCENTER, (byte) 0, depth );
		}
		else if( frame < 20 )
		{
			Renderer.drawImage( 78, x + 120 - 47, y + 62, Graphics.TOP | Graphics.LEFT, (byte) 0, depth );
		}

		// Advance frame
		if( ++frame == 20 )
		{
			setState( STATE_FIGHT );
		}
	}

	public void drawResult( int x, int y, int depth )
	{
		int winnerIndex = players[0].energy > players[1].energy ? 0 : 1;
		Renderer.drawRegion( 11, x + 120, y + 160, winnerIndex * 48, 0, 48, 33, Graphics.HCENTER | Graphics.VCENTER, (byte) 0, depth );
		if( ++frame > 20 )
		{
			tick++;
			if( players[0].roundsWon >= 2 )
			{
				// The player won.
				switch (GameScreen.mode)
				{
				case 0:
					if (game.queueIndex >= 5)
					{
						GameScreen.setScreen( GameScreen.STATE_WIN );
					
						if( players[0].kind < 4 )
						{
							unlocked[ players[0].kind + 1 ][0] = 1;
							saveGame();
						}
					}
					else
					{
						game.queueNextPair( GameScreen.cursorIndex );
						GameScreen.setScreen( GameScreen.STATE_VERSUS );
					}
					break;
				case 1:
					GameScreen.setScreen( GameScreen.STATE_WIN );
					break;
				default:
					break;
				}						
			}
			else if (players[1].roundsWon >= 2)
			{
				GameScreen.setScreen( GameScreen.STATE_LOSE );
			}
			else
			{
				// Continue
				resetRound();
			}
		}
	}
	
	/*****************************************
	*
	*	ROUND START
	*
	******************************************/
	public void resetRound()
	{
		// Clear effects
		animations.removeAllElements();
		rightEffects.removeAllElements();
		leftEffects.removeAllElements();
		// Reset players
		for( int i = 0; i < players.length; i++ )
		{
			players[i].resetPosition();
		}
		// Center camera
		view.jumpTo( ( players[0].x + players[0].width / 2 + players[1].x + players[1].width / 2 ) / 2, 0 );

		// Play intro.
		setState( STATE_INTRO );

		introStep = 0;

		countdown = 99 * 10;
	}




	/*****************************************
	*
	*	PAINTER LOGIC
	*
	******************************************/
	public void paint( Graphics g )
	{
		g.translate( -Camera.offsetX, -Camera.offsetY );
		view.paint();

		// Render players
		players[0].render();
		players[1].render();

		// Draw effects
		drawEffects(rightEffects);
		drawEffects(leftEffects);
		drawAnimations();

		if( bannerTimer > 0 )
		{
			Renderer.drawFrame( 79, midX - 21, Camera.groundY - 45 - 55, blinkFrames [GameMIDlet.frameCounter % 2], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 1000 );
		}

		// Draw HUD
		drawHud( Camera.offsetX, Camera.offsetY );

		switch( state )
		{
			case STATE_READY:
				drawIntro( Camera.offsetX, Camera.offsetY, 2000 );
				break;

			case STATE_ROUND_END:
				drawResult( Camera.offsetX, Camera.offsetY, 2000 );
				break;
		}
	}

	/*****************************************
	*
	*	DRAW HUD
	*
	******************************************/
	public void drawHud( int x, int y )
	{
		// Draw UI background
		Renderer.fillRect( (byte) 1, x, y, 240, 34, true, 20, 0, 2000 );
		Renderer.fillRect( (byte) 1, x, y + 320 - 20, 240, 20, true, 20, 0, 2000 );

		// Draw HUD frames

		Renderer.drawRegion( 25, x, y, 0, 0, 120, 29, Graphics.TOP | Graphics.LEFT, (byte) 0, 2000 );
		Renderer.drawRegion( 25, x + ( 240 - 120 ), y, 0, 0, 120, 29, Graphics.TOP | Graphics.LEFT, (byte) 1, 2000 );



		// Draw energy gages

		if( players[0].energy < players[0].maxEnergy / 4 )
		{
			// Blinking gauge when energy is low
			Renderer.drawRegion( 17, x + 5, y + 11, 0, 6 * (GameMIDlet.frameCounter % 2), 92 * players[0].energy * 2 / players[0].maxEnergy, 6, Graphics.TOP | Graphics.LEFT, (byte) 0, 2000 );
		}
		else
		{
			Renderer.drawRegion( 16, x + 5, y + 11, 0, 0, Math.min( 92, 92 * players[0].energy * 2 / players[0].maxEnergy ), 6, Graphics.TOP | Graphics.LEFT, (byte) 0, 2000 );
		}
		if( players[1].energy < players[1].maxEnergy / 4 )
		{
			// Blinking gauge when energy is low
			Renderer.drawRegion( 17, x + 240 - 5, y + 11, 0, 6 * (GameMIDlet.frameCounter % 2), 92 * players[1].energy * 2 / players[1].maxEnergy, 6, Graphics.TOP | Graphics.RIGHT, (byte) 1, 2000 );
		}
		else
		{
			Renderer.drawRegion( 16, x + 240 - 5, y + 11, 0, 0, Math.min( 92, 92 * players[1].energy * 2 / players[1].maxEnergy ), 6, Graphics.TOP | Graphics.RIGHT, (byte) 1, 2000 );
		}
		if( players[0].energy > players[0].maxEnergy / 2 )
		{
			Renderer.drawRegion( 16, x + 5, y + 11, 0, 7, 92 * ( players[0].energy - players[0].maxEnergy / 2 ) * 2 / players[0].maxEnergy, 6, Graphics.TOP | Graphics.LEFT, (byte) 0, 2000 );
		}
		if( players[1].energy > players[1].maxEnergy / 2 )
		{
			Renderer.drawRegion( 16, x + 240 - 5, y + 11, 0, 7, 92 * ( players[1].energy - players[1].maxEnergy / 2 ) * 2 / players [1].maxEnergy, 6, Graphics.TOP | Graphics.RIGHT, (byte) 1, 2000 );
		}

		for( int i = 0; i < players[0].roundsWon; i++ )
		{
			Renderer.drawImage( 64, x + 60 - 16 * i, y + 23, Graphics.TOP | Graphics.RIGHT, (byte) 0, 2000 );
		}
		for( int i = 0; i < players[1].roundsWon; i++ )
		{
			Renderer.drawImage( 64, x + 240 - 60 + 16 * i, y + 23, Graphics.TOP | Graphics.LEFT, (byte) 0, 2000 );
		}

		// Draw charge meters

		Renderer.drawRegion( 26, x, y + 320 - 5, 0, 3, 78, 21, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 2000 );
		Renderer.drawRegion( 26, x + ( 240 - 81 ), y + 320 - 5, 0, 3, 78, 21, Graphics.BOTTOM | Graphics.LEFT, (byte) 1, 2000 );

		Renderer.drawRegion( 26, x + 24, y + 320 - 12, 22, 0, 47 * players[0].chargeProgress / players[0].chargeThreshold, 3, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 2000 );
		Renderer.drawRegion( 26, x + ( 240 - 24 ), y + 320 - 12, 22, 0, 47 * players[1].chargeProgress / players[1].chargeThreshold, 3, Graphics.BOTTOM | Graphics.RIGHT, (byte) 0, 2000 );



		// Draw timer and ammo

		int seconds = countdown / 10;
		drawNumber( (byte) 38, seconds, x + 240 / 2 - 6 * countDigits( countdown / 10 ), y + 20, -1, 2000, Graphics.BOTTOM | Graphics.LEFT );

		drawNumber( (byte) 39, players[0].ammo, x + 5, y + 320 - 5, -1, 2000, Graphics.BOTTOM | Graphics.LEFT );
		drawNumber( (byte) 39, players[1].ammo, x + 240 - 10 - 4, y + 320 - 5, -1, 2000, Graphics.BOTTOM | Graphics.LEFT );

		// Draw successive attacks

		if( players[1].hitCount > 1 )
		{
			drawNumber( (byte) 38, players[1].hitCount, x, y + 90, -1, 2000, Graphics.BOTTOM | Graphics.LEFT );
			Renderer.drawImage( 15, x + 12 * countDigits( players[1].hitCount ), y + 90, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 2000 );
		}

		if( players[0].hitCount> 1 )
		{
			drawNumber( (byte) 38, players[0].hitCount, x + 240 - 42, y + 90, -1, 2000, Graphics.BOTTOM | Graphics.RIGHT );
			Renderer.drawImage( 15, x + 240, y + 90, Graphics.BOTTOM | Graphics.RIGHT, (byte) 0, 2000 );
		}
	}

	/*****************************************
	*
	*	残りタイマーを描くのに必要な数字の数
	*
	******************************************/
	public int countDigits( int finTimer )
	{
		int i = 0;
		do{
			finTimer = finTimer / 10;
			i++;
		}while( finTimer > 0 );
		return i;
	}
	
	/*****************************************
	* 
	*	エフェクトの追加
	*
	******************************************/
	public static void addEffect(int x, int y, int direction, int count, int width, int height, int orient, int stage, Vector effectTable, int startY)
	{
		int[] arr = new int[11];
		arr[0] = x;
		arr[1] = y;
		arr[2] = direction;
		arr[3] = count;
		arr[4] = width;
		arr[5] = height;
		arr[6] = orient;
		arr[7] = stage;
		arr[8] = 0;
		arr[9] = 0;
		arr[10] = startY;
		effectTable.addElement(arr);
	}
		
	/*****************************************
	*
	*	効果を更新する
	*
	******************************************/
	public static final void updateEffects( Vector effectTable )
	{
		if( view.freezeTimer > 0 ) return;
		int iMax = effectTable.size() - 1;
		for( int i = iMax; i >= 0; i-- )
		{
			int[] arr = ( int[] )effectTable.elementAt( i );
			arr[8]++;
			switch( arr[7] )
			{
				case 1:
					if( arr[8] < 4 )
					{
						break; 
					}
					// Spawn the next segment
					if( arr[3] < 2 )
					{
						addEffect( arr[0] + 1 - 12 + ( arr[2] == DIR_LEFT ? -24 : 24 ), arr[1], arr[2], arr[3] + 1, 24, 144, arr[6], arr[7], effectTable, 0 );
					}
					effectTable.removeElement( arr );
					break;

				case 2:
					if( arr[8] < 3 )
					{
						break; 
					}
					effectTable.removeElement( arr );
					break;
					
				case 3:
					if( arr[8] < 7 )
					{
						// Spawn the next segment
						if( arr[8] == 1 && arr[3] < 2 )
						{
							addEffect( arr[0] + 5 - 4 + ( arr[2] == DIR_LEFT ? -20 : 20 ), arr[1], arr[2], arr[3] + 1, 7, 15, arr[6], arr[7], effectTable, 0 );
						}
						break; 
					}
					effectTable.removeElement( arr );
					break;
				case 5:
					if( arr[8] < 4 )
					{
						break; 
					}
					effectTable.removeElement( arr );
					break;

				case 6:

					if( arr[8] < 5 )
					{
						break;
					}
					effectTable.removeElement( arr );
					break;

				case 8:
					if( arr[8] < 3 )
					{
						break; 
					}
					// Spawn the next segment
					if( arr[3] < 2 )
					{
						addEffect( arr[0] + 38 - 17 + ( arr[2] == DIR_LEFT ? -20 : 20 ), arr[1], arr[2], arr[3] + 1, 34, 61, arr[6], arr[7], effectTable, 0 );
					}
					effectTable.removeElement( arr );
					break;

				case 22:
					if( arr[8] < 2 )
					{
						break; 
					}
					effectTable.removeElement( arr );
					break;
					
				default:
					if( arr[8] >= 7 )
					{
						effectTable.removeElement( arr );
					}
					break;
			}
		}
	}

	/*****************************************
	*
	*	効果を移動する
	*
	******************************************/
	public final static void moveEffects( Vector effectTable )
	{
		int iMax = effectTable.size() - 1;
		for( int i = iMax; i >= 0; i-- )
		{

			int[] arr = ( int[] )effectTable.elementAt( i );
			switch( arr[7] )
			{
				case 1:
				{
					byte[] dashX = new byte[] { 0, 5, 3, 3 };
					byte[] dashWidth = new byte[] { 24, 14, 8, 2 };
					short[] dashHeight = new short[] { 144, 144, 144, 144 };

					if( arr[8] < 4 )
					{
						arr[0] += dashX[arr[8]];
						arr[4] = dashWidth[arr[8]];
						arr[5] = dashHeight[arr[8]];
					}
					break;
				}
				case 2:
				case 22:
				{
					byte[] kickX = new byte[] { 0,-5, -2, 8 };
					byte[] kickWidth = new byte[] { 16, 27, 31, 15 };
					byte[] kickHeight = new byte[] { 16,26,42, 16 };

					arr[0] += ( arr[2] == DIR_LEFT ? -20 : 20 );
					break; 
				}
				case 3:
				{
					byte[] gfxPunchX = new byte[] { 0, 0, 0, -1, 0, 1, 0, 0 };
					byte[] gfxPunchX2 = new byte[] { 0, -2, -3, -3, 0, 3, 3, 2 };
					byte[] gfxPunchWidth = new byte[] { 7, 9, 12, 16, 16, 12, 9, 7 };
					byte[] gfxPunchHeight = new byte[] { 15,22, 31, 36, 36, 31, 22, 15 };

					if( arr[8] < gfxPunchX.length )
					{
						arr[0] += ( arr[2] == DIR_LEFT ? gfxPunchX2[arr[8]] : gfxPunchX[arr[8]] );

						// アニメーション幅高さ
						arr[4] =  gfxPunchWidth[arr[8]];
						arr[5] =  gfxPunchHeight[arr[8]];
					}

					break;
				}
				case 5:
				{
					byte[] gfxSlashX = new byte[] { 0, 3, -1, -1 };
					short[] gfxSlashHeight = new short[] { 20, 69, 73, 76 };

					if( arr[8] < 4 )
					{
						arr[0] += gfxSlashX[arr[8]];
						// アニメーション幅高さ
						arr[4] =  44;
						arr[5] =  gfxSlashHeight[arr[8]];
					}
					break;
				}
				case 8:
				{
					byte[] gfxKickX = new byte[] { 0,-9, -12 };
					byte[] gfxKickWidth = new byte[] { 34, 52, 76 };
					short[] gfxKickHeight = new short[] { 61,43,16 };

					if( arr[8] < 4 )
					{
						arr[0] += gfxKickX[arr[8]];
						arr[4] =  gfxKickWidth[arr[8]];
						arr[5] =  gfxKickHeight[arr[8]];
					}

					break;
				}
				default:
					switch( arr[2] )
					{
						case DIR_LEFT:
							arr[0] -= arr[3];
							break;
						case DIR_RIGHT:
							arr[0] += arr[3];
							break;
					}
					arr[1] += arr[10];
					break;
			}
		}
	}

	/**
	 * エフェクトを描画します
	 */
	public static final void drawEffects( Vector effectTable )
	{
		int depth = 400;
		int iMax = effectTable.size();
		for( int i = 0; i < iMax; i++ )
		{
			int[] arr = ( int[] )effectTable.elementAt( i );
			switch( arr[7] )
			{
				case 0:
					Renderer.drawFrame( 66, arr[0], arr[1], idleFrames[arr[8] % 3], 36, arr[2] == DIR_RIGHT ? (byte) 0 : (byte) 1, depth );
					break;

				case 2:
				{
					byte[] hitSteps = new byte[] {0, 0, 0 };
					Renderer.drawFrame( 67, arr[0], arr[1], hitFrames [ hitSteps [ arr[8] ] ], 36, arr[2] == DIR_RIGHT ? (byte) 0 : (byte) 1, depth );
					break;
				}

				case 3:
				{
					byte[] jumpSteps = new byte[] {0, 1, 2, 4, 3, 2, 1, 0 };
					Renderer.drawFrame( 73, arr[0], arr[1], jumpFrames [ jumpSteps [ arr[8] ] ], 36, arr[2] == DIR_RIGHT ? (byte) 0 : (byte) 1, depth );
					break;
				}

				case 5:
				{
					byte[] slashSteps = new byte[] { 0, 1, 2, 3 };
					Renderer.drawFrame( 68, arr[0], arr[1], slashFrames [ slashSteps [ arr[8] ] ], 36, (byte) 0, depth );
					Renderer.drawFrame( 68, arr[0] + slashFrames [ slashSteps [ arr[8] ] ][2], arr[1], slashFrames [ slashSteps [ arr[8] ] ], 36, (byte) 1, depth );
					break;
				}

				case 8:
				{
					byte[] kickSteps = new byte[] { 0, 1, 2 };
					Renderer.drawFrame( 69, arr[0], arr[1], kickFrames [ kickSteps [ arr[8] ] ], 36, (byte) 0, depth );
					Renderer.drawFrame( 69, arr[0] + kickFrames [ kickSteps [ arr[8] ] ][2], arr[1], kickFrames [ kickSteps [ arr[8] ] ], 36, (byte) 1, depth );
					
					break;
				}

				case 10:
					Renderer.drawFrame( 71, arr[0], arr[1], guardFrames[arr[8] % 3], 36, arr[2] == DIR_RIGHT ? (byte) 0 : (byte) 1, depth );
					break;

				case 11:
					if( arr[2] == DIR_RIGHT )
					{
						Renderer.drawFrame( 72, arr[0] - ( arr[8] % 2 == 0 ? 30 : 10 ), arr[1], blockFrames [1], 36, arr[2] == DIR_RIGHT ? (byte) 0 : (byte) 1, depth );
					}
					else
					{
						Renderer.drawFrame( 72, arr[0] + ( arr[8] % 2 == 0 ? 30 : 10 ), arr[1], blockFrames [1], 36, arr[2] == DIR_RIGHT ? (byte) 0 : (byte) 1, depth );
					}

					Renderer.drawFrame( 72, arr[0], arr[1], blockFrames [0], 36, arr[2] == DIR_RIGHT ? (byte) 0 : (byte) 1, depth );
					break;

				case 22:
				{
					byte[] healSteps = new byte[] { 1, 1 };
					Renderer.drawFrame( 67, arr[0], arr[1], hitFrames[ healSteps [ arr[8] ] ], 36, arr[2] == DIR_RIGHT ? (byte) 0 : (byte) 1, depth );
					break;
				}
				
				default:
					break;
			}
		}
		updateEffects( effectTable );
	}

	/*****************************************
	*
	*	アニメーションの描画
	*
	******************************************/
	public void drawAnimations( )
	{
		int animationsSize = animations.size();
		for( int i = animationsSize - 1; i >= 0; i-- )
		{
			int[] coord = ( int[] )animations.elementAt( i );
			int imageIndex = -1;
			byte[] stages = null;
			byte[][] srcRects = null;
			byte[] _stage_Y = null;
			byte[] _stage_left = null;
			byte[] _stage_right = null;
			int depth = 500;

			switch( coord[3] )
			{
				case 0:
					imageIndex = 14;
					srcRects = new byte[][] { { 0, 0, 23, 22 }, { 23, 0, 29, 29 }, { 9, 29, 31, 32 } };
					stages = new byte[] { 0, 1, 2 };
					_stage_Y = new byte[] { 0, 4, 4 };
					_stage_right = new byte[] { 0, -4 + 1, -4 };
					_stage_left = new byte[] { 0, -3, -4 };
					break;
				case 1:
					imageIndex = 9;
					srcRects = new byte[][] { { 0, 0, 44, 13 }, { 0, 13, 52, 16 }, { 0, 29, 52, 16 } };
					stages = new byte[] { 0, 1, 2 };
					_stage_Y = new byte[] { 0, -1, -5 };
					_stage_left = new byte[] { 0, -4, -3 };
					_stage_right = new byte[] { 0, -4, -3 };
					break;
				case 2:
					imageIndex = 5;
					srcRects = new byte[][] { { 9, 0, 12, 12 }, { 21, 0, 32, 28 }, { 53, 0, 36, 31 }, { 0, 12, 21, 29 } }; 
					stages = new byte[] { 0, 1, 2, 3 };
					_stage_Y = new byte[] { 0, -1, -1, -8 };
					_stage_left = new byte[] { 0, -6, -6, 9 };
					_stage_right = new byte[] { 0, -15, -17, -17 };
					break;
				case 3:
					imageIndex = 10;
					srcRects = new byte[][] { { 0, 0, 24, 56 }, { 24, 0, 24, 56 }, { 48, 0, 19, 56 } };
					stages = new byte[] { 0, 1, 2 };
					_stage_Y = new byte[] { 0, 2, 2 };
					_stage_left = new byte[] { 0, 3, 8 };
					_stage_right = new byte[] { 0, -3, -3 };
					break;
				case 4:
					imageIndex = 12;
					srcRects = new byte[][] { { 0, 0, 37, 27 }, { 0, 27, 50, 38 }, { 3, 66, 47, 35 } }; 
					stages = new byte[] { 0, 1, 2 };
					_stage_Y = new byte[] { 0, -2, -2 };
					_stage_left = new byte[] { 0, -6, -6 };
					_stage_right = new byte[] { 0, -7, -4 };
					break;
				case 5:
					imageIndex = 13;
					srcRects = new byte[][] { { 0, 0, 36, 17 }, { 0, 17, 36, 26 }, { 0, 43, 36, 39 } }; 
					stages = new byte[] { 0, 2, 1 };
					_stage_Y = new byte[] { 0, -3, -18 };
					_stage_left = new byte[] { 0, 0, 0 };
					_stage_right = new byte[] { 0, 0, 0 };
					break;
				case 6:
					imageIndex = 13;
					srcRects = new byte[][] { { 0, 0, 36, 17 }, { 0, 17, 36, 26 }, { 0, 43, 36, 39 } }; 
					stages = new byte[] { 1, 2, 0 };
					_stage_Y = new byte[] { -18, -3, 0 };
					_stage_left = new byte[] { 0, 0, 0 };
					_stage_right = new byte[] { 0, 0, 0 };
					break;
			}

			// 座標補正を本当の座標に適用します
			Renderer.drawFrame( imageIndex, coord[0] + ( coord[4] == DIR_LEFT ? _stage_left[coord[2]] : _stage_right[coord[2]] ), coord[1] + _stage_Y[coord[2]], srcRects[stages[coord[2]]], 36, coord[4] == DIR_LEFT ? (byte) 0 : (byte) 1, coord[1] + depth );

			// 1フレーム追加
			if( ++coord[2] == stages.length ) animations.removeElementAt( i );
		}
	}


	/* ---------------------------------------------------------
	* アニメーションの追加
	---------------------------------------------------------*/
	public static void addAnimation( int x, int y, int effectType, int ef )
	{
		int[] coord = new int[5];
		coord[0] = x;
		coord[1] = y;

		// Frame index starts at zero
		coord[2] = 0;

		int[] p = coord;
		p[3] = effectType;
		p[4] = ef;
		animations.addElement( coord );
	}

	public static Vector animations = new Vector();

	/*****************************************
	* 
	*	数字の描画
	*
	******************************************/
	public static void drawNumber(byte imageRes, int value, int x, int y, int spacing, int depth, int anchor)
	{
		int digitCount = 0;
		int[] arrDigit = new int[10];
		do
		{
			arrDigit[digitCount] = value % 10;
			value /= 10;
			++digitCount;
		}while (value > 0);

		int digitWidth = Renderer.getImage(imageRes).getWidth() / 10;
		int digitHeight = Renderer.getImage(imageRes).getHeight();
		int currentX;
		int digitIndex;
		switch (anchor)
		{
			case Graphics.BOTTOM | Graphics.LEFT:
				currentX = x;
				for (digitIndex = digitCount - 1; digitIndex >= 0; --digitIndex)
				{
					Renderer.drawRegion(imageRes, currentX, y, arrDigit[digitIndex] * digitWidth, 0, digitWidth, digitHeight, anchor, (byte) 0, depth);
					currentX += spacing + digitWidth;
				}
				
				break;
			case Graphics.BOTTOM | Graphics.RIGHT:
				currentX = x;
				
				for (digitIndex = 0; digitIndex <= digitCount - 1; ++digitIndex)
				{
					Renderer.drawRegion(imageRes, currentX, y, arrDigit[digitIndex] * digitWidth, 0, digitWidth, digitHeight, anchor, (byte) 0, depth);
					currentX -= spacing + digitWidth;
				}
				break;
			default:
				break;
		}
	}

	/*****************************************
	*
	*	文字データリード
	*
	******************************************/
	public byte[][] loadTable2( String fileName )
	{
		DataInputStream in = new DataInputStream( getClass().getResourceAsStream( "/dat/" + fileName ) );
		byte[][] works = null;
		int i = 0;
		try{
			int size = in.readShort();
			works = new byte[size][2];
			for( i = 0; i < size; i++ )
			{
				works[i][0] = in.readByte();
				works[i][1] = in.readByte();
			}
			in.close();
		}catch( IOException e ){e.printStackTrace();}

		return works;
	}

	/*****************************************
	*
	*	文字データリード
	*
	******************************************/
	public byte[][] loadTable4( String fileName )
	{
		DataInputStream in = new DataInputStream( getClass().getResourceAsStream( "/dat/" + fileName ) );
		byte[][] works = null;
		int i = 0;
		try{
			int size = in.readShort();
			works = new byte[size][4];
			for( i = 0; i < size; i++ )
			{
				works[i][0] = in.readByte();
				works[i][1] = in.readByte();
				works[i][2] = in.readByte();
				works[i][3] = in.readByte();
			}
			in.close();
		}catch( IOException e ){e.printStackTrace();}

		return works;
	}

	/**
	 * Reads a table of rows with five bytes per entry.
	 */
	public byte[][] loadVariableTable( String path )
	{
		// Get file
		InputStream i = getClass().getResourceAsStream( "/dat/" + path );

		// Decode
		DataInputStream in = new DataInputStream( i );
		byte[][] arr = null;

		try
		{
			int tmpCount = 0;

			// Number of rows
			arr = new byte[Renderer.toUnsigned( in.readByte() )][];

			for( int iS = 0; iS < arr.length; iS++ )
			{
				// For each stage
				arr[iS] = new byte[Renderer.toUnsigned( in.readByte() ) * 5];
				for( int iB = 0; iB < arr[iS].length; iB++ )
				{
					arr[iS][iB] = in.readByte();
				}

			}

			in.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		return arr;
	}

	// Record store used for saving.
	RecordStore recordStore;

	// Closes and deletes the save record store
	private void deleteSaveRecord()
	{
		try
		{
			recordStore.closeRecordStore();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		try
		{
			RecordStore.deleteRecordStore( "COMBAT" );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/* 保存用のレコードストアを開く。*/
	private void openSaveRecord()
	{
		try
		{
			recordStore = RecordStore.openRecordStore( "COMBAT", true );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Save game data.  
	 */
	public void saveGame()
	{
		// Delete saved game data
		deleteSaveRecord();

		// Open recstore for data
		openSaveRecord();

		// Convert game data to byte array and save to recstore
		try
		{
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( bOut );
			
			// Write unlocked data
			for( int iR = 0; iR < unlocked.length; iR++ )
			{
				for( int iC = 0; iC < unlocked[iR].length; iC++ )
				{
					out.writeInt( unlocked[iR][iC] );
				}
			}

			// Write other data
			out.writeByte( GameScreen.unusedState );
			
			// Convert stream to bytes
			byte[] dataBuffer = bOut.toByteArray();
			bOut.close();
			out.close();

			// Add recstore record
			recordStore.addRecord( dataBuffer, 0, dataBuffer.length );
			recordStore.closeRecordStore();
		}
		catch( Exception e )
		{
			try
			{
				recordStore.closeRecordStore();
			}
			catch( Exception e2 )
			{
			}

			e.printStackTrace();
		}
	}

	/** 
	 * Load game data.  
	 */
	public boolean loadGame()
	{
		// Open recstore for data
		openSaveRecord();

		try
		{
			// Open data stream
			ByteArrayInputStream bIn = new ByteArrayInputStream( recordStore.getRecord( 1 ) );
			DataInputStream in = new DataInputStream( bIn );

			// Read unlocked data
			for( int iR = 0; iR < unlocked.length; iR++ )
			{
				for( int iC = 0; iC < unlocked[iR].length; iC++ )
				{
					unlocked[iR][iC] = in.readInt();
				}
			}

			// Read other data
			GameScreen.unusedState = in.readByte();
			
			// Close stream
			bIn.close();
			in.close();

			recordStore.closeRecordStore();

		}
		catch( Exception e )
		{
			try
			{
				recordStore.closeRecordStore();
			}
			catch( Exception e2 )
			{
			}

			e.printStackTrace();
			return false;
		}

		return true;
	}


	/***************************************
	*
	*    画像読み込み
	*
	***************************************/
	private static Image loadImage( int res, int type )
	{
		InputStream is = null;
		try
		{
			is = CombatScreen.class.getResourceAsStream( "/images/" + Renderer.imageNames[res] + ".png" );
			ByteArrayOutputStream output = new ByteArrayOutputStream();

			int by = 0;
			while( ( by = is.read() ) != -1 )
			{
				output.write( (byte) by );
			}

			byte[] arr = output.toByteArray();

			// パレットを変更
			recolorImage( arr, type );

			return Image.createImage( arr, 0, arr.length );
		}
		catch( Exception e )
		{
			return null;
		}
		finally
		{
			try
			{
				is.close();
			}
			catch( Exception e )
			{
			}
		}
	}


	/*
	* Replaces palette colours in the PNG data.
	*
	* The chunk length is read at offset 33, its data starts at offset 41.
	*/
	private static void recolorImage( byte[] arr, int type )
	{
		try
		{
			int pngLength = //
					( ( arr[33] & 0xFF ) << 24 ) | //
					( ( arr[34] & 0xFF ) << 16 ) | //
					( ( arr[35] & 0xFF ) << 8 ) | //
					( ( arr[36] & 0xFF ) );

			pngLength = 0xFFFFFFFF & pngLength;

			// パレットを変換します。
			for( int i = 33 + 8; i < pngLength + 33 + 8; i += 3 )
			{
				// Extract colour
				int before = 0;

				before = ( ( arr[i] & 0xFF ) << 16 ) | ( ( arr[i + 1] & 0xFF ) << 8 ) | ( ( arr[i + 2] & 0xFF ) );
				before = before & 0x00FFFFFF;
				int after = before;
				for( int ii = 0; ii < palettes[type][0].length; ii++ )	
				{
					if( before == palettes[type][0][ii] )
					{
						after = palettes[type][1][ii];
					}
				}

				// 色が変化した場合のみ調整
				if( after != before )
				{
					// Split back into bytes
					arr[i] = (byte) ( ( after >> 16 ) & 0xFF );
					arr[i + 1] = (byte) ( ( after >> 8 ) & 0xFF );
					arr[i + 2] = (byte) ( ( ( after ) & 0xFF ) );
				}

				// 色が変化した場合のみ調整
				if( after != before )
				{
					// Split back into bytes
					arr[i] = (byte) ( ( after >> 16 ) & 0xFF );
					arr[i + 1] = (byte) ( ( after << 8 >> 16 ) & 0xFF );
					arr[i + 2] = (byte) ( ( after << 16 >> 16 ) & 0xFF );
				}
			}

			// Fix the chunk CRC
			int tA = 33 + 8 + pngLength;
			long crc = loadImageComputeCRC( arr, 29 + 8, tA - ( 29 + 8 ) );
			arr[tA] = (byte) ( ( crc >>> 24 ) & 0xFF );
			arr[tA + 1] = (byte) ( ( crc >>> 16 ) & 0xFF );
			arr[tA + 2] = (byte) ( ( crc >>> 8 ) & 0xFF );
			arr[tA + 3] = (byte) ( ( crc >>> 0 ) & 0xFF );

		}
		catch( Exception e )
		{

		}
	}

	static int[] crcTable;

	// CRCテーブルを設定します。
	static
	{
		// Build CRC table
		crcTable = new int[256];
		int crc;

		for( int n = 0; n < 256; n++ )
		{
			crc = n;
			for( int k = 8; --k >= 0; )
			{
				if( ( crc & 1 ) != 0 )
				{
					crc = (int) 0xEDB88320L ^ crc >>> 1;
				}
				else
				{
					crc = crc >>> 1;
				}
			}
			crcTable[n] = crc;
		}

	}

	static long loadImageComputeCRC( byte buf[], int off, int pos )
	{
		int crc = -1;

		for( --pos; pos >= 0; --pos )
		{
			crc = crcTable[( crc ^ buf[off++] ) & 0xFF] ^ crc >>> 8;
		}

		crc = crc ^ -1;

		return crc & 0xFFFFFFFFL;
	}

	static
	{
		// Source colours and their replacements for each type
		palettes = new int[][][] {
				{ { 871178, 5607471, 4574513, 10682244, 29026, 6068079, 8042124, 11526314, 7360648, 11171009, 14196976, 16304376 },
				{ 21333, 49024, 65261, 10158079, 8192018, 11751084, 14645980, 16498943, 5544262, 7001958, 10157973, 12910549 } },
				{ { 10095128, 14965551, 16752493, 38314, 4968420, 10943999, 6305809, 10910801, 13016173 },
				{ 671386, 3093476, 7892479, 11181056, 14998091, 16773030, 8060928, 13778497, 16277087 } },
				{ { 7798784, 12845056, 16712451, 16775946, 4196444, 9579867, 12148613, 13591439, 16232646 },
				{ 14711, 24260, 228607, 8653567, 547863, 2984850, 6271161, 6538191, 11593975 } },
				{ { 5640824, 11215846, 14704639, 16749823, 7605290, 11208198, 14811136 },
				{ 7868973, 15082321, 16736115, 16751508, 7625740, 10464006, 13820416 } },
				{ { 8192000, 13500416, 14174804, 16153991, 16760006, 21341, 47504, 12356352, 16773376 },
				{ 5177469, 8519886, 10111704, 12615158, 14466303, 1596672, 7125248, 12320885, 16711787 } }
		};

	}

	// パレット色
	private static int[][][] palettes;
}
