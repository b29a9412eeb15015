/**
 * Holds every on-screen string as a byte array produced by getBytes(), which uses the platform
 * default encoding. Three tables exist: mission briefing lines, short interface messages addressed
 * through the MSS_ constants, and menuTexts, a list of string groups where each group belongs to
 * one screen. Interface fields are implicitly public, static and final, so an implementing class
 * reads them unqualified. The final applies only to the array references; the array contents stay
 * writable.
 */
interface Texts{
	/**
	 * Briefing and result lines for the missions, in sixteen slots numbered 0 to 15. Several
	 * entries carry control instructions that name keypad digits.
	 */
	static byte[][] storyTexts = new byte[][] {
		/* 0 */ "CONGRATULATIONS THE BOSS WILL BE HAPPY".getBytes(), 
		/* 1 */ "YOU FAILED, THE BOSS IS GOING TO KILL YOU".getBytes(),
		/* 2 */ "USE 2 TO ACCELERATE, 8 BRAKE, 4,6 TO TURN,5 TO SHOOT AND FOLLOW THE ARROWS".getBytes(),
		/* 3 */ "SEE THE WAREHOUSE OF THE FAMILY ".getBytes(),
		/* 4 */ "GO BACK HOME".getBytes(),
		/* 5 */ "SEE BROTOLLI S NEIGHNOURHOOD".getBytes(),
		/* 6 */ "USE 6,4 TO AVOID THE RIVALS ATTACKS AND 5 TO ATTACK".getBytes(),
		/* 7 */ "WELL DONE, NOw GO BACK HOME".getBytes(),
		/* 8 */ "SEE THE REGINA RESTAURANT".getBytes(), 
		/* 9 */ "MOVE WITH 4,6,2,8 AND SHOOT WITH 5".getBytes(),
		/* 10 */ "CLEAN SHOT, GO BACK AND HAVE A BREAK".getBytes(),
		/* 11 */ "SEE THE CASINO, SORT OUT THE DISTURBANCE".getBytes(),
		/* 12 */ "SORT OUT THE CLOWN FACE".getBytes(),
		/* 13 */ "GO BACK AFTER THE BEATING".getBytes(),
		/* 14 */ "DRIVE TO THE WAREHOUSE ON COLIN STREET".getBytes(),
		/* 15 */ "DESTROY WITH ALL THE THUGS".getBytes()
	};
	
	/**
	 * Short labels. The slot comments must stay in step with the MSS_ constants below, because
	 * code uses those constants as indexes. Slots 2, 3, 6 and 7 each hold the single letter N and
	 * match MSS_N_1 to MSS_N_4.
	 */
	static byte labelTexts[][] = new byte[][] {
/*0*/	"PRESS ACTION".getBytes(), 
/*1*/	"LOADING".getBytes(), 
/*2*/	"N".getBytes(), 
/*3*/	"N".getBytes(), 
/*4*/	"ROUND".getBytes(), 
/*5*/	"FIGHT".getBytes(), 
/*6*/	"N".getBytes(), 
/*7*/	"N".getBytes(), 
/*8*/	"ASSAULT".getBytes(), 
/*9*/	"SHOOT".getBytes(), 
  /*10*/	"OBJECTIVE OF".getBytes(), 
  /*11*/	"MENU".getBytes(), 
  /*12*/	"BULLETS".getBytes(),
  /*13*/	"POINTS".getBytes()
 };
		
	/**
	 * Each constant equals the position of its label in labelTexts, so inserting or reordering an
	 * entry means renumbering these values.
	 */
	final static int MSS_ACTION			= 0;
	final static int MSS_LOADING		= 1;
	final static int MSS_N_1			= 2;
	final static int MSS_N_2			= 3;
	final static int MSS_ROUND			= 4;
	final static int MSS_FIGHT			= 5;
	final static int MSS_N_3			= 6;
	final static int MSS_N_4			= 7;
	final static int MSS_ASSAULT		= 8;
	final static int MSS_SHOOT			= 9;
	final static int MSS_OBJECT			= 10;
	final static int MSS_MENU			= 11;
	final static int MSS_BULLETS		= 12;
	final static int MSS_POINTS			= 13;

	// Soft-key labels: OK and BACK in the menus, and the one command during play.
	static byte commandTexts[][] = new byte[][] {
		"OK".getBytes(),
		"BACK".getBytes(),
		"MENU".getBytes()
	};

	static byte menuTexts[][][] = new byte[][][]{
		/*0 */ new byte[][] {
		/*0*/	"RIKKY".getBytes(), 
		/*1*/	"BLOCKED".getBytes(), 
		/*2*/	"ACTIVATE SOUND?".getBytes(), 
		/*3*/	"YES".getBytes(),
		/*4*/	"NO".getBytes()}, 
		
		/*1*/ new byte[][] {
		/*0*/	"PLAY".getBytes(), 
		/*1*/	"OPTIONS".getBytes(), 
		/*2*/	"HELP".getBytes(), 
		/*3*/	"ABOUT".getBytes(), 
		/*4*/	"EXIT".getBytes()}, 

		/*2*/ new byte[][] {
		/*0*/	"HISTORY".getBytes(), 
		/*1*/	"FREE LEVELS".getBytes()}, 

		/*3*/ new byte[][] {
		/*0*/	"SELECT ACTION".getBytes(), 
		/*1*/	"START GAME".getBytes(),  
		/*2*/	"CONTINUE GAME".getBytes()},

		/*4*/ new byte[][] {
		/*0*/	"MAFIA HISTORY".getBytes(), 
		/*1*/	"FOR A LONG TIME YOU HAVE LIVED IN A HUMBLE NEIGHBOURHOOD, WHERE POVERTY IS CLEARLY SEEN ".getBytes(),
		/*2*/	"YOUR FAMILY CAN HARDLY MAINTAIN ITS BUSINESS AND THE ONLY VISIBLE WAY OUT IS TO WORK FOR THE NEIGHBOURHOOD BOSS".getBytes(),
		/*3*/	"YOU KNOW HOW THIS JOB WORKS AND YOU KNOW THAT YOU WILL HAVE TO PASS TESTS IN ORDER TO EARN THEIR CONFIDENCE ".getBytes()},

		/*5*/ new byte[][] {
		/*0*/	"PLAYER".getBytes(), 
		/*1*/	"-1,:RIKKY:NOVICE:FAMILY SIDE".getBytes()},

		/*6*/ new byte[][] {
		/*0*/	"SELECT MSSION".getBytes(), 
		/*1*/	"POINTS".getBytes(), 
		/*2*/	"TIME".getBytes(), 
		/*3*/	"CHAFFEUR:DRIVING:SHOW YOUR ABILITIES AT THE WHEEL".getBytes(), 
		/*4*/	"MUSCLES:BOXING:FISTS UP GET READY FOR A GOOD FIGHT".getBytes(), 
		/*5*/	"WEAPONS:SHOOTING:OIL YOUR GUN, YOU ARE GOING TO NEED IT".getBytes(), 
		/*6*/	"CASINO:BOXING:MAKE RESPECT WITH YOUR FISTS".getBytes(), 
		/*7*/	"RAIN OF FIRE:SHOOTING:THEY WAITING TO FILL YOU WITH LEAD".getBytes()},

		/*7*/ new byte[][] {
		/*0*/	"HELP".getBytes(), 
		/*1*/	"FOLLOW THE INSTRUCTIONS OF EACH MISSION IN ORDER TO HAVE AN IDEA OF THE USER CONTROLS".getBytes(), 
		/*2*/	"DRIVING: 4 AND 6 TO TURN, 2 AND 8 TO ACCELERATE AND BRAKE".getBytes(), 
		/*3*/	"BOXING: 4 AND 6 TO AVOID THE RIVALS ATTACKS, USE ACTION TO ATTACK".getBytes(), 
		/*4*/	"SHOOT: PRESS 5 TO SHOOT AND MOVE THE SCREEN WITH 4,6,2,8".getBytes()},

		/*8*/ new byte[][] {
		/*0*/	"CREDITS".getBytes(), 
		/*1*/	"ALEX DOE AS PRODUCER".getBytes(), 
		/*2*/	"SAM ROE AS PROGRAMMER".getBytes(), 
		/*3*/	"CHRIS POE AS ARTIST".getBytes(), 
		/*4*/	"JAN LEE AS DESIGNER".getBytes(), 
		/*5*/	"PAT MOE AND KIM NOE IN QUALITY CONTROL".getBytes(), 
		/*6*/	"LEE ROW FOR MUSIC".getBytes(), 
		/*7*/	"SAMPLE STUDIO".getBytes(), 
		/*8*/	"AND THANK YOU".getBytes()},

		/*9*/ new byte[][] {
		/*0*/	"OPTIONS".getBytes(), 
		/*1*/	"ON".getBytes(), 
		/*2*/	"OFF".getBytes(), 
		/*3*/	"SOUND".getBytes(), 
		/*4*/	"EXIT".getBytes()}, 

		/*10*/ new byte[][] {
		/*0*/	"S".getBytes(), 
		/*1*/	"CONGRATULATIONS".getBytes(), 
		/*2*/	"FAILED".getBytes(), 
		/*3*/	"POSITION".getBytes(), 
		/*4*/	"CONTINUE GAME".getBytes(), 
		/*5*/	"RESTART".getBytes(), 
		/*6*/	"HELP".getBytes(), 
		/*7*/	"OPTIONES".getBytes(), 
		/*8*/	"EXIT MENU".getBytes(), 
		/*9*/	"EXIT GAME".getBytes(), 
		/*10*/	":1:CHAFFEUR:2:MUSCLES:3:WEAPONS:4:CASINO:5:RAIN OF FIRE:6:".getBytes(), 
		/*11*/	"NEW TIME".getBytes()}, 

		/*11*/ new byte[0][], 
		/*12*/ new byte[0][], 
		/*13*/ new byte[0][], 

		/*14*/ new byte[][] {
		/*0*/	"STATUS".getBytes(), 
		/*1*/	"YOUR RANKING IS".getBytes(),  
		/*2*/	"NOVICE".getBytes(), 
		/*3*/	"AMATEUR".getBytes(), 
		/*4*/	"EXPERT".getBytes()}, 

		/*15*/ new byte[0][], 

		/*16*/ new byte[][] {
		/*0*/	"END".getBytes(), 
		/*1*/	"AFTER KILLING YOUR BOSS, YOU HAVE THE WAY FREE TO GOVERN THE TOWN WITH AN IRON HAND".getBytes()}, 

		/*17*/ new byte[][] {
		/*0*/	"EXIT GAME?".getBytes(), 
		/*1*/	"YES".getBytes(),  
		/*2*/	"NO".getBytes()}
	}; 
 }
