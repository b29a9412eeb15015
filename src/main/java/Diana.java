/*
 * A pop-up target that waits out a delay, slides into a fixed rectangular area from one side,
 * pauses, fires once at the area's centre, then slides back out. spawn arms it, update steps the
 * state machine by elapsed ticks, draw draws it and isHit hit-tests it. Every state change
 * goes through setState, so t restarts at zero.
 */
import javax.microedition.lcdui.Graphics;

class Diana {	
	static final byte	STATE_SPAWN		= 0;
	static final byte	STATE_MOVE		= 1;
	static final byte	STATE_RELEASE	= 2;
	static final byte	STATE_COMEBACK	= 3;
	static final byte	STATE_HIT		= 4;
	static final byte	STATE_NONE		= 5;

	// side the target comes out from
	static final int	DIR_TO_BOT		= 1;
	static final int	DIR_TO_TOP		= 2;
	static final int	DIR_TO_LEFT		= 3;
	static final int	DIR_TO_RIGHT	= 4;

	int  		spriteId;
	byte 		state; 
	Point2D 	pos, original; 
	int  		directionS;		// direction of spawner
	int  		wX, wY; 		// width and length
	Point2D		whr; 			// far corner of the area
	int			travel;			// distance covered when coming out or going back
	long 		t, maxT, delayS; 
	 	
	Diana(int t){
		// Starts idle, so update returns 0 and draw draws nothing until spawn is called.
		state = STATE_NONE;
	}
			
	final void spawn(int id, int width, int height, int d, Point2D p, long f, long delay){
		spriteId = id;
		state = STATE_SPAWN;
		wX = width; 
		wY = height;
		directionS=d;
		t = 0; 
		
		original = new Point2D(p);
		whr = new Point2D(original.x+wX, original.y+wY);
		
		// Each of the move, release and return phases lasts maxT, a third of f: f = 900 gives maxT
		// = 300.
		maxT = f/3;
		delayS = delay;
		
		// pos starts one full width or height outside the area on side d, and travel is the
		// distance back to original.
		switch (d){
			case DIR_TO_BOT:
				pos = new Point2D(original.x, whr.y);
				travel = wY;
				break;
			case DIR_TO_LEFT:
				pos = new Point2D(original.x-wX, original.y);
				travel = wX;
				break;
			case DIR_TO_TOP:
				pos = new Point2D(original.x, original.y-wY);
				travel = wY;
				break;
			case DIR_TO_RIGHT:
				pos = new Point2D(whr.x, original.y);
				travel = wX;
				break;
		}
	}
	
	final void setState(byte state){
		this.state = state;
		t = 0;
	}
	
	// true if p lies inside both the area and the sprite's current box
	final boolean isHit(Point2D p){
		// Strict comparisons, so points on either box's edge count as outside.
		if (p.x > original.x && p.y > original.y && p.x < whr.x && p.y < whr.y 
			&& p.x > pos.x && p.y > pos.y && p.x < pos.x+wX && p.y < pos.y+wY) return true;
		return false;
	}
	
	// returns 0 once the target is gone, 1 otherwise
	final int update(long ticks){
		t += ticks;

		int xO = 0;
		switch (state){
			case STATE_SPAWN:
				if (t > delayS)setState(STATE_MOVE);
				break;
				
			case STATE_MOVE:
				// The step is proportional to elapsed ticks: travel 30, maxT 300 and 50 ticks give
				// xO = 30*50/300 = 5. Integer division drops remainders, so pos is set to original
				// when the phase ends.
				xO=(int)((travel*ticks)/maxT);
				pos.move(directionS, xO);
				if (t > maxT){
					pos.set(original);
					setState(STATE_RELEASE);
				}
				break;
				
			case STATE_RELEASE:
				if (t > maxT){
					// Aims at the area's centre: corners 10 and 50 give (10+50)>>1 = 30.
					cGame.fireAt(((original.x+whr.x)>>1),((original.y+whr.y)>>1));
					setState(STATE_COMEBACK);
				}
				break;
				
			case STATE_COMEBACK:
				xO=(int)((travel*ticks)/maxT);
				pos.move(directionS, -xO);
				if (t > maxT)setState(STATE_NONE);
				break;
			
			case STATE_HIT:
				if (t > maxT)setState(STATE_NONE);
				break;
				
			case STATE_NONE:
				return 0;
		}
		return 1;
	}
			
	final void draw(Graphics g){
		switch (state){
			case STATE_COMEBACK:
			case STATE_MOVE:
			case STATE_RELEASE:
				cGame.drawClippedSprite(g, spriteId, pos, original, whr, 0);
				break;
			case STATE_HIT:
				// While hit, the sprite is drawn with frame 1 only when cGame.blinkPhase is 0.
				if (cGame.blinkPhase==0)cGame.drawClippedSprite(g, spriteId, pos, original, whr, 1);
				break;
		}
	}
}
