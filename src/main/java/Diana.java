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
	int  		direction;		// side the target comes out from
	int  		width, height;
	Point2D		farCorner;
	int			travel;			// distance covered when coming out or going back
	long 		t, maxT, delay; 
	 	
	Diana(int t){
		// Starts idle, so update returns 0 and draw draws nothing until spawn is called.
		state = STATE_NONE;
	}
			
	final void spawn(int id, int width, int height, int d, Point2D p, long f, long delay){
		spriteId = id;
		state = STATE_SPAWN;
		this.width = width; 
		this.height = height;
		direction=d;
		t = 0; 
		
		original = new Point2D(p);
		farCorner = new Point2D(original.x+width, original.y+height);
		
		// Each of the move, release and return phases lasts maxT, a third of f: f = 900 gives maxT
		// = 300.
		maxT = f/3;
		this.delay = delay;
		
		// pos starts one full width or height outside the area on side d, and travel is the
		// distance back to original.
		switch (d){
			case DIR_TO_BOT:
				pos = new Point2D(original.x, farCorner.y);
				travel = height;
				break;
			case DIR_TO_LEFT:
				pos = new Point2D(original.x-width, original.y);
				travel = width;
				break;
			case DIR_TO_TOP:
				pos = new Point2D(original.x, original.y-height);
				travel = height;
				break;
			case DIR_TO_RIGHT:
				pos = new Point2D(farCorner.x, original.y);
				travel = width;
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
		if (p.x > original.x && p.y > original.y && p.x < farCorner.x && p.y < farCorner.y 
			&& p.x > pos.x && p.y > pos.y && p.x < pos.x+width && p.y < pos.y+height) return true;
		return false;
	}
	
	// returns 0 once the target is gone, 1 otherwise
	final int update(long ticks){
		t += ticks;

		int step = 0;
		switch (state){
			case STATE_SPAWN:
				if (t > delay)setState(STATE_MOVE);
				break;
				
			case STATE_MOVE:
				// The step is proportional to elapsed ticks: travel 30, maxT 300 and 50 ticks give
				// step = 30*50/300 = 5. Integer division drops remainders, so pos is set to original
				// when the phase ends.
				step=(int)((travel*ticks)/maxT);
				pos.move(direction, step);
				if (t > maxT){
					pos.set(original);
					setState(STATE_RELEASE);
				}
				break;
				
			case STATE_RELEASE:
				if (t > maxT){
					// Aims at the area's centre: corners 10 and 50 give (10+50)>>1 = 30.
					cGame.fireAt(((original.x+farCorner.x)>>1),((original.y+farCorner.y)>>1));
					setState(STATE_COMEBACK);
				}
				break;
				
			case STATE_COMEBACK:
				step=(int)((travel*ticks)/maxT);
				pos.move(direction, -step);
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
				cGame.drawClippedSprite(g, spriteId, pos, original, farCorner, 0);
				break;
			case STATE_HIT:
				// While hit, the sprite is drawn with frame 1 only when cGame.blinkPhase is 0.
				if (cGame.blinkPhase==0)cGame.drawClippedSprite(g, spriteId, pos, original, farCorner, 1);
				break;
		}
	}
}
