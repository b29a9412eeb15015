/*
 * A unit that drives a top-down map: type 0 is steered by input, type 1 routes toward the hero's
 * current waypoint and shoots, and type 2 patrols between two random waypoints. Each tick, update
 * either counts a death timer, runs steering (handleInput or followPath) and then moveStep, or, in
 * state 1, turns the unit toward a bounce heading chosen by moveStep after a wall hit. moveStep
 * moves the fixed-point world position along the heading vector, advances any live shot and checks
 * unit and wall collisions. draw renders the shot, hit flash, explosion or sprite, and sets
 * onScreen, which tryFire needs before it will shoot.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class cRunner {
   /**
    * Passed as the first argument of the unit-collision checks in moveStep and updateShot.
    */
   byte radius;
   /**
    * 0 reads input and drives the camera, 1 chases the hero's waypoint and fires, 2 patrols;
    * losing a type 0 sets the world's playerDestroyed flag.
    */
   byte type;
   byte health;
   /**
    * -2 while alive; the first dead tick sets it to 0 and it then counts up to 20 to pick
    * explosion frames.
    */
   byte deathTimer;
   /**
    * 0 is normal driving; 1 means turning toward bounceHeading after a wall hit, with no movement.
    */
   byte state;
   byte frame;
   Point2D position;
   Point2D lastPosition;
   /**
    * Fixed-point copy of the position; each move writes its value back into position, so both must
    * stay in step.
    */
   FloatInt worldX;
   FloatInt worldY;
   /**
    * Degrees in steps of 10, kept within 0..350 by every turn.
    */
   short heading;
   byte spriteIndex;
   /**
    * -1 when no bounce was chosen for the wall angle.
    */
   short bounceHeading;
   /**
    * 1 turns by +10 degrees, 0 by -10, -1 means not chosen yet and must be recomputed.
    */
   short turnDirection;
   /**
    * Unit direction vector from cGame's cos/sin lookups, rebuilt only by updateDirection.
    */
   FloatInt dirX;
   FloatInt dirY;
   /**
    * Accumulates accel; each time it reaches 10, speed rises by one and the remainder is kept.
    */
   short moveFraction = 0;
   /**
    * Type 0 can reverse down to -4; path followers clamp to 0..maxSpeed.
    */
   short speed;
   byte accel;
   byte maxSpeed;
   byte ammo;
   Point2D target;
   /**
    * Written by draw; 1 only while the unit's screen point lies inside the 176x220 area.
    */
   byte onScreen;
   Waypoint currentWaypoint = null;
   int waypointCount;
   /**
    * Neighbour buffer of capacity 8; only the first waypointCount entries are valid.
    */
   Waypoint[] waypoints;
   /**
    * Heading of the leg toward waypoint; when it differs from nextHeading the unit is approaching
    * a corner and must stop there.
    */
   short targetHeading = 0;
   short nextHeading = -1;
   /**
    * For types 1 and 2, the waypoint currently driven to.
    */
   Waypoint waypoint;
   short pickIndex;
   /**
    * Two distinct random waypoint ids that type 2 alternates between.
    */
   int[] candidates;
   /**
    * Ticks during which followPath skips turning, set after a bounce.
    */
   byte turnCooldown = 0;
   byte waitTimer = 0;
   /**
    * Stuck counter: over 100 for type 0, or over 60 for followers, forces a waypoint resync.
    */
   byte idleTicks = 0;
   /**
    * Only one shot can be in flight; fire and tryFire both refuse while this is set.
    */
   boolean firing;
   FloatInt shotX;
   FloatInt shotY;
   FloatInt aimX;
   FloatInt aimY;
   int travelTicks;
   /**
    * Scratch vector: tryFire stores a 60-step look-ahead here, fire replaces it with the per-tick
    * shot velocity; tryFire only runs while no shot is in flight, so it never clobbers a live
    * shot.
    */
   FloatInt velX;
   FloatInt velY;
   /**
    * Frames of impact sprite left to draw, counted down by draw.
    */
   byte hitFlash;
   /**
    * Calls of tryFire to wait before the next hit test on the hero.
    */
   byte fireDelay;

   /**
    * Every type snaps its spawn point to the nearest waypoint, so the start position passed in
    * only selects that waypoint.
    */
   cRunner(int radius, byte type, Point2D position, int heading, byte accel, byte maxSpeed) {
      this.radius = (byte)radius;
      this.type = type;
      this.health = 10;
      // Marks the unit as alive; update reacts to health reaching zero only while this is still
      // -2.
      this.deathTimer = -2;
      this.state = 0;
      this.position = new Point2D(position);
      switch (this.type) {
         case 0:
            this.frame = 5;
            this.currentWaypoint = cGame.world.findNearestWaypoint(this.position.x, this.position.y);
            this.position.set(this.currentWaypoint.position);
            this.waypoints = new Waypoint[8];
            this.waypointCount = cGame.world.collectNeighbours((byte)this.currentWaypoint.id, this.waypoints);
            break;
         case 1:
            this.frame = 6;
            this.health = 20;
            this.waypoint = cGame.world.findNearestWaypoint(this.position.x, this.position.y);
            this.position.set(this.waypoint.position);
            break;
         case 2:
            this.frame = 8;
            this.health = 10;
            this.waypoint = cGame.world.findNearestWaypoint(this.position.x, this.position.y);
            this.position.set(this.waypoint.position);
            this.pickIndex = 0;
            this.candidates = new int[2];
            // The loop below redraws until the two patrol ids differ, so a type 2 never targets
            // the same waypoint twice in a row.
            this.candidates[0] = cGame.random(cGame.world.waypoints.length - 1);

            do {
               this.candidates[1] = cGame.random(cGame.world.waypoints.length - 1);
            } while(this.candidates[0] == this.candidates[1]);
      }

      this.lastPosition = new Point2D(this.position);
      this.worldX = new FloatInt(this.position.x);
      this.worldY = new FloatInt(this.position.y);
      this.target = new Point2D(this.position);
      this.heading = (short)heading;
      this.accel = accel;
      this.maxSpeed = maxSpeed;
      // Type 1 gets 100 shots; others 30.
      if (this.type == 1) {
         this.ammo = 100;
      } else {
         this.ammo = 30;
      }

      if (this.maxSpeed > 10) {
         this.maxSpeed = 10;
      }

      // Type 2 gets no shot vectors; it never calls fire, and updateShot returns at once because
      // firing keeps its default false.
      if (this.type != 2) {
         this.firing = false;
         this.shotX = new FloatInt(-1);
         this.shotY = new FloatInt(-1);
         this.aimX = new FloatInt(-1);
         this.aimY = new FloatInt(-1);
         this.velX = new FloatInt(-1);
         this.velY = new FloatInt(-1);
         this.hitFlash = 0;
         this.fireDelay = 10;
      }

      // Half of types 1 and 2 become a heavier variant: another sprite sheet, one less accel and
      // 10 more health, so a type 1 can start with 30.
      switch (this.type) {
         case 1:
            if (cGame.random(2) == 0) {
               this.frame = 7;
               --this.accel;
               this.health += 10;
            }
            break;
         case 2:
            if (cGame.random(2) == 0) {
               this.frame = 9;
               --this.accel;
               this.health += 10;
            }
            break;
      }

      // dirX and dirY must exist before the first moveStep or updateTarget.
      this.updateDirection();
   }

   /**
    * Only references are dropped; update and draw dereference these fields, so neither may be
    * called afterwards.
    */
   final void dispose() {
      this.position = null;
      this.lastPosition = null;
      this.worldX = null;
      this.worldY = null;
      this.dirX = null;
      this.dirY = null;
      this.target = null;
      this.waypoint = null;
      this.waypoints = null;
      this.shotX = null;
      this.shotY = null;
      this.aimX = null;
      this.aimY = null;
      this.velX = null;
      this.velY = null;
   }

   /**
    * Shoots only when visible, armed and with no shot in flight; the delay therefore only counts
    * down under those same conditions.
    */
   final void tryFire() {
      if (this.onScreen == 1 && this.ammo > 0 && !this.firing) {
         this.travelTicks = 60;
         this.velX.copyFrom(this.dirX);
         this.velY.copyFrom(this.dirY);
         // Projects a point 60 direction-steps ahead of the unit to test whether the hero lies in
         // the line of fire.
         this.velX.multiply(this.travelTicks);
         this.velY.multiply(this.travelTicks);
         FloatInt aheadX = new FloatInt(this.worldX);
         FloatInt aheadY = new FloatInt(this.worldY);
         aheadX.add(this.velX);
         aheadY.add(this.velY);
         Point2D aheadPoint = new Point2D(aheadX.value, aheadY.value);
         // With the starting delay of 10, ten calls count it to zero and the eleventh tests the
         // hero; a successful test fires and waits 25 calls again.
         if (this.fireDelay == 0) {
            if (cGame.tryHit(cGame.hero, aheadPoint, 60, 0, 0)) {
               this.fireDelay = 25;
               this.fire();
            }
         } else {
            --this.fireDelay;
            if (this.fireDelay < 0) {
               this.fireDelay = 0;
            }
         }
      }

   }

   /**
    * Called by handleInput on FIRE and by tryFire; the launch direction is frozen in aimX so later
    * turns don't bend the shot.
    */
   final void fire() {
      if (this.ammo > 0 && !this.firing) {
         --this.ammo;
         this.firing = true;
         this.hitFlash = 0;
         this.shotX.copyFrom(this.worldX);
         this.shotY.copyFrom(this.worldY);
         this.aimX.copyFrom(this.dirX);
         this.aimY.copyFrom(this.dirY);
         // The shot moves 16 direction-steps per tick, stored in velX/velY and added by
         // updateShot.
         this.travelTicks = 16;
         this.velX.copyFrom(this.aimX);
         this.velY.copyFrom(this.aimY);
         this.velX.multiply(this.travelTicks);
         this.velY.multiply(this.travelTicks);
      }
   }

   /**
    * Called from moveStep, so a shot only advances on ticks when its owner is in state 0.
    */
   final void updateShot() {
      if (this.firing) {
         FloatInt nextX = new FloatInt(this.shotX);
         FloatInt nextY = new FloatInt(this.shotY);
         nextX.add(this.velX);
         nextY.add(this.velY);
         Point2D nextPoint = new Point2D(nextX.value, nextY.value);
         // A unit hit ends the shot with a 10-frame flash drawn at shotX, which still holds the
         // last position before impact.
         if (cGame.tryHitAnyUnit(this.radius, nextPoint, 16, 2, -2)) {
            this.firing = false;
            this.hitFlash = 10;
         } else {
            // -100 means the shot did not hit a wall
            if (cGame.world.checkWall(nextPoint.x, nextPoint.y, this.shotX.value, this.shotY.value, true) != -100) {
               // A wall hit ends the shot without a flash.
               this.firing = false;
            } else {
               this.shotX.copyFrom(nextX);
               this.shotY.copyFrom(nextY);
            }
         }
      }

   }

   /**
    * The heading == 360 wrap is repeated here so callers can pass an unwrapped value.
    */
   final void updateDirection() {
      if (this.heading == 360) {
         this.heading = 0;
      }

      this.dirX = cGame.cosOf(this.heading);
      this.dirY = cGame.sinOf(this.heading);
      this.spriteIndex = this.getSpriteIndex();
   }

   /**
    * Counts 10-degree steps upward from 'from' until reaching 'to'; under 18 steps (under 180
    * degrees) returns 1 (increase), otherwise 0. Example 350 to 20: 0, 10, 20 is 3 steps, so 1.
    * Both angles must be multiples of 10 in 0..350 or the loop cannot reach 'to'.
    */
   final int turnDirectionTo(int from, int to) {
      int steps = 0;
      int angle = from;

      do {
         ++steps;
         angle += 10;
         if (angle == 360) {
            angle = 0;
         }
      } while(angle != to);

      if (steps < 18) {
         return 1;
      } else {
         return 0;
      }
   }

   final void handleInput(int input) {
      switch (input) {
         case Canvas.UP:
            // With accel 4, moveFraction runs 4, 8, 12; at 12 it keeps 2 and speed rises by one,
            // so speed grows by accel/10 per press.
            this.moveFraction = (short)(this.moveFraction + this.accel);
            if (this.moveFraction >= 10) {
               this.moveFraction = (short)(this.moveFraction % 10);
               ++this.speed;
               if (this.maxSpeed < this.speed) {
                  this.speed = this.maxSpeed;
               }
            }
            break;
         case Canvas.LEFT:
            // Turns wrap so heading stays in 0..350 for the sprite and cos/sin lookups.
            this.heading -= 10;
            if (this.heading < 0) {
               this.heading = 350;
            }

            this.updateDirection();
            break;
         case Canvas.RIGHT:
            this.heading += 10;
            if (this.heading == 360) {
               this.heading = 0;
            }

            if (this.heading > 360) {
               this.heading = 10;
            }

            this.updateDirection();
            break;
         // DOWN brakes and then falls through into the empty cases' break.
         case Canvas.DOWN:
            --this.speed;
            if (this.speed < -4) {
               this.speed = -4;
            }
         case 3:
         case 4:
         case 7:
         default:
            break;
         case Canvas.FIRE:
            this.fire();
      }

   }

   /**
    * Places target speed*6 ahead of the unit; update centers the camera midway, so at speed 5 the
    * view leads by 15 units.
    */
   final void updateTarget() {
      FloatInt leadX = new FloatInt(this.dirX);
      FloatInt leadY = new FloatInt(this.dirY);
      int leadDistance = this.speed * 6;
      leadX.multiply(leadDistance);
      leadY.multiply(leadDistance);
      FloatInt aheadX = new FloatInt(this.worldX);
      FloatInt aheadY = new FloatInt(this.worldY);
      aheadX.add(leadX);
      aheadY.add(leadY);
      this.target.set(aheadX.value, aheadY.value);
   }

   /**
    * Id of the closest neighbour of currentWaypoint, or -1 when waypointCount is 0; type 1 uses it
    * on the hero when both share a waypoint.
    */
   final int nearestWaypoint() {
      int nearestId = -1;
      int nearestDistance = 1000000;

      for(int index = 0; index < this.waypointCount; ++index) {
         Waypoint candidate;
         int distance;
         if ((distance = (candidate = this.waypoints[index]).position.distance(this.position.x, this.position.y)) < nearestDistance) {
            nearestId = candidate.id;
            nearestDistance = distance;
         }
      }

      return nearestId;
   }

   /**
    * Type 0 route tracking: moves currentWaypoint on once the unit is within radius+14 of a
    * neighbour while more than radius+7 from the current one, then reloads the neighbours. Needs
    * waypointCount above 0, otherwise nearest stays null.
    */
   final void chooseWaypoint() {
      ++this.idleTicks;
      int nearestDistance = 10000000;
      Waypoint nearest = null;

      for(int index = 0; index < this.waypointCount; ++index) {
         Waypoint candidate;
         int distance;
         if ((distance = (candidate = this.waypoints[index]).position.distance(this.position.x, this.position.y)) < nearestDistance) {
            nearestDistance = distance;
            nearest = candidate;
         }
      }

      if (nearestDistance < nearest.radius + 14 && this.currentWaypoint.position.distance(this.position.x, this.position.y) > this.currentWaypoint.radius + 7) {
         this.idleTicks = 0;
         this.currentWaypoint = nearest;
         this.waypointCount = cGame.world.collectNeighbours((byte)this.currentWaypoint.id, this.waypoints);
      }

      // If no switch happened for over 100 ticks, resyncs to the nearest waypoint of the whole
      // map.
      if (this.idleTicks > 100) {
         this.idleTicks = 0;
         this.currentWaypoint = cGame.world.findNearestWaypoint(this.position.x, this.position.y);
         this.waypointCount = cGame.world.collectNeighbours((byte)this.currentWaypoint.id, this.waypoints);
      }

   }

   /**
    * Column 0 of a route row is a direction code turned into a heading, column 2 the id of the
    * next waypoint on the route; with 20 waypoints, from 3 to 7 reads row 67.
    */
   final void setHeadings(int fromId, int toId) {
      // routes is a table indexed by (from * waypointCount + to)
      int routeIndex = cGame.world.waypoints.length * fromId + toId;
      this.targetHeading = (short)cGame.world.directionToHeading(cGame.world.waypointLinks[routeIndex][0]);
      this.waypoint = cGame.world.waypoints[cGame.world.waypointLinks[routeIndex][2]];
      // Looks one leg further, from the next waypoint to the same goal, so followPath knows
      // whether a corner follows.
      routeIndex = cGame.world.waypoints.length * this.waypoint.id + toId;
      this.nextHeading = (short)cGame.world.directionToHeading(cGame.world.waypointLinks[routeIndex][0]);
   }

   final void chooseNextTarget() {
      // Type 1 heads for the hero's waypoint; when already there it takes the hero's nearest
      // neighbour instead.
      if (this.type == 1) {
         int fromId = this.waypoint.id;
         int toId = cGame.hero.currentWaypoint.id;
         if (fromId == toId) {
            toId = cGame.hero.nearestWaypoint();
         }

         this.setHeadings(fromId, toId);
      } else {
         // Type 2 flips to the other patrol id once the current one is the waypoint being reached.
         if (this.candidates[this.pickIndex] == this.waypoint.id) {
            this.pickIndex = (short)((this.pickIndex + 1) % 2);
         }

         this.setHeadings(this.waypoint.id, this.candidates[this.pickIndex]);
      }

      this.idleTicks = 0;
   }

   /**
    * Per-tick steering for types 1 and 2: brake before corners, pick the next waypoint on arrival,
    * turn 10 degrees per tick toward targetHeading, otherwise accelerate.
    */
   final void followPath() {
      ++this.idleTicks;
      if (this.targetHeading != this.nextHeading && this.waypoint.position.distance(this.position.x, this.position.y) < this.waypoint.radius + 3) {
         // Brakes by 3 per tick inside radius+3 of a corner waypoint so the unit stops before
         // turning.
         this.speed -= 3;
         if (this.speed < 0) {
            this.speed = 0;
         }
      }

      if (this.targetHeading != this.nextHeading) {
         // At a corner the next leg is chosen only once stopped inside radius+3, or after 60
         // ticks; the unit is then snapped onto the waypoint.
         if (this.idleTicks > 60 || this.waypoint.position.distance(this.position.x, this.position.y) < this.waypoint.radius + 3 && this.speed == 0) {
            this.position.set(this.waypoint.position);
            // New FloatInts drop the fractional part so worldX/worldY match the snapped position.
            this.worldX = new FloatInt(this.position.x);
            this.worldY = new FloatInt(this.position.y);
            this.chooseNextTarget();
         }
      } else if (this.idleTicks > 60 || this.waypoint.position.distance(this.position.x, this.position.y) < this.waypoint.radius + 3) {
         this.chooseNextTarget();
      }

      if (this.targetHeading != this.heading) {
         if (this.turnCooldown == 0) {
            // Each turning step also costs one unit of speed.
            --this.speed;
            if (this.speed < 0) {
               this.speed = 0;
            }

            if (this.turnDirection == -1) {
               // Direction is chosen once per turn and kept until the heading matches, so the unit
               // does not flip sides midway.
               this.turnDirection = (short)this.turnDirectionTo(this.heading, this.targetHeading);
            }

            if (this.turnDirection == 0) {
               this.heading -= 10;
               if (this.heading < 0) {
                  this.heading = 350;
               }
            } else {
               this.heading += 10;
               if (this.heading == 360) {
                  this.heading = 0;
               }
            }

            this.updateDirection();
         } else {
            --this.turnCooldown;
         }
      } else {
         // Reset so the next heading change computes a fresh direction.
         this.turnDirection = -1;
         if (this.waitTimer == 0) {
            if (this.speed != this.maxSpeed) {
               // Same accumulator as handleInput UP: speed rises by one each time accel sums past
               // 10.
               this.moveFraction = (short)(this.moveFraction + this.accel);
               if (this.moveFraction >= 10) {
                  this.moveFraction %= 10;
                  if (this.speed < this.maxSpeed) {
                     ++this.speed;
                  }
               }

               if (this.speed > this.maxSpeed) {
                  --this.speed;
               }

               if (this.speed < 0) {
                  this.speed = 0;
               }

               if (this.maxSpeed < this.speed) {
                  this.speed = this.maxSpeed;
               }
            }
         } else {
            --this.waitTimer;
         }
      }

      if (this.type == 1) {
         this.tryFire();
      }

   }

   final void update(int input) {
      // Dead units stop moving and only advance deathTimer; draw uses it for the explosion.
      if (this.health <= 0) {
         if (this.deathTimer == -2) {
            if (this.type == 0) {
               cGame.world.playerDestroyed = 1;
            }

            this.deathTimer = 0;
         }

         // Stops at 20, after which draw no longer shows the unit.
         if (this.deathTimer < 20) {
            ++this.deathTimer;
         }

         this.speed = 0;
      } else {
         // State 0 steers and moves; state 1 only turns in place until bounceHeading is reached.
         switch (this.state) {
            case 0:
               switch (this.type) {
                  case 0:
                     this.chooseWaypoint();
                     this.handleInput(input);
                     break;
                  default:
                     this.followPath();
                     break;
               }

               this.moveStep(input);
               break;
            case 1:
               // Each bounce tick slows by one and turns 10 degrees in the direction moveStep
               // chose.
               if (this.bounceHeading != this.heading) {
                  --this.speed;
                  if (this.speed < 0) {
                     this.speed = 0;
                  }

                  if (this.turnDirection == 0) {
                     this.heading -= 10;
                     if (this.heading < 0) {
                        this.heading = 350;
                     }
                  } else {
                     this.heading += 10;
                     if (this.heading == 360) {
                        this.heading = 0;
                     }
                  }
               } else {
                  // Finishing a bounce costs one health, so each wall hit that bounces deals one
                  // damage.
                  this.state = 0;
                  --this.health;
                  if (this.type != 0) {
                     // Followers restart at speed 2, turn one extra step past bounceHeading and
                     // skip turning for 3 ticks so they clear the wall.
                     this.speed = 2;
                     if (this.turnDirection == 0) {
                        this.heading -= 10;
                        if (this.heading < 0) {
                           this.heading = 350;
                        }
                     } else {
                        this.heading += 10;
                        if (this.heading == 360) {
                           this.heading = 0;
                        }
                     }

                     this.turnCooldown = 3;
                  }

                  this.turnDirection = -1;
               }

               this.updateDirection();
         }
      }

      if (this.type == 0) {
         this.updateTarget();
         // Camera center is the midpoint of position and target; x 100 and target 130 give 115.
         cGame.clampCamera(this.position.x + this.target.x >> 1, this.position.y + this.target.y >> 1);
      }
   }

   /**
    * Candidate position is world position plus direction times speed; it is committed only when
    * neither a unit nor a wall blocks it.
    */
   final void moveStep(int input) {
      this.updateShot();
      FloatInt stepX = new FloatInt(this.dirX);
      FloatInt stepY = new FloatInt(this.dirY);
      stepX.multiply(this.speed);
      stepY.multiply(this.speed);
      FloatInt nextX = new FloatInt(this.worldX);
      FloatInt nextY = new FloatInt(this.worldY);
      nextX.add(stepX);
      nextY.add(stepY);
      Point2D nextPoint = new Point2D(nextX.value, nextY.value);
      // angle of the wall that was hit, or -100 if the way is free
      int wallAngle = cGame.world.checkWall(nextPoint.x, nextPoint.y, this.position.x, this.position.y, true);
      // A unit in the way stops the mover in place; the wall result is ignored then.
      if (cGame.tryHitAnyUnit(this.radius, nextPoint, 14, 2, -1)) {
         this.speed = 0;
      } else if (wallAngle != -100) {
         // Stays -1 when the wall angle matches no case, leaving state 0.
         this.bounceHeading = -1;
         if (this.type == 0) {
            cGame.playSound(6, 1);
         }

         // Each wall angle accepts two heading ranges that glance off it and bounce; any other
         // heading stops the unit and returns. Example: wall 90 at heading 120 bounces to 190
         // turning +10, taking 7 ticks in state 1.
         switch (wallAngle) {
            case 45:
               if (this.heading >= 45 && this.heading < 135) {
                  this.bounceHeading = 40;
                  this.turnDirection = 0;
                  break;
               } else if (this.heading >= 135 && this.heading < 225) {
                  this.bounceHeading = 230;
                  this.turnDirection = 1;
                  break;
               } else {
                  this.speed = 0;
                  return;
               }
            case 90:
               if (this.heading >= 90 && this.heading < 180) {
                  this.bounceHeading = 190;
                  this.turnDirection = 1;
                  break;
               } else if (this.heading >= 0 && this.heading < 90) {
                  this.bounceHeading = 350;
                  this.turnDirection = 0;
                  break;
               } else {
                  this.speed = 0;
                  return;
               }
            case 135:
               if (this.heading >= 45 && this.heading <= 135) {
                  this.bounceHeading = 140;
                  this.turnDirection = 1;
                  break;
               } else if ((this.heading < 0 || this.heading >= 45) && (this.heading <= 315 || this.heading >= 360)) {
                  this.speed = 0;
                  return;
               } else {
                  this.bounceHeading = 310;
                  this.turnDirection = 0;
                  break;
               }
            case 180:
               if (this.heading >= 270 && this.heading < 360) {
                  this.bounceHeading = 260;
                  this.turnDirection = 0;
                  break;
               } else if (this.heading > 0 && this.heading < 90) {
                  this.bounceHeading = 100;
                  this.turnDirection = 1;
                  break;
               } else {
                  this.speed = 0;
                  return;
               }
            case 225:
               if (this.heading >= 225 && this.heading <= 315) {
                  this.bounceHeading = 220;
                  this.turnDirection = 0;
                  break;
               } else if ((this.heading < 0 || this.heading >= 45) && (this.heading <= 315 || this.heading >= 360)) {
                  this.speed = 0;
                  return;
               } else {
                  this.bounceHeading = 50;
                  this.turnDirection = 1;
                  break;
               }
            case 270:
               if (this.heading >= 270 && this.heading < 360) {
                  this.bounceHeading = 10;
                  this.turnDirection = 1;
                  break;
               } else if (this.heading >= 180 && this.heading < 270) {
                  this.bounceHeading = 170;
                  this.turnDirection = 0;
                  break;
               } else {
                  this.speed = 0;
                  return;
               }
            case 315:
               if (this.heading >= 135 && this.heading < 225) {
                  this.bounceHeading = 130;
                  this.turnDirection = 0;
                  break;
               } else if (this.heading >= 225 && this.heading < 315) {
                  this.bounceHeading = 320;
                  this.turnDirection = 1;
                  break;
               } else {
                  this.speed = 0;
                  return;
               }
            case 360:
               if (this.heading >= 90 && this.heading < 180) {
                  this.bounceHeading = 80;
                  this.turnDirection = 0;
                  break;
               } else if (this.heading < 180 || this.heading >= 270) {
                  this.speed = 0;
                  return;
               } else {
                  this.bounceHeading = 280;
                  this.turnDirection = 1;
                  break;
               }
         }

         if (this.bounceHeading != -1) {
            this.state = 1;
         }
      } else {
         // lastPosition changes only on a successful move, so it holds the position before the
         // last step.
         this.lastPosition.set(this.position);
         this.position.set(nextPoint);
         this.worldX.copyFrom(nextX);
         this.worldY.copyFrom(nextY);
      }

   }

   /**
    * Maps the 36 headings onto 16 sprite directions, index falling as heading rises: 0 gives 11,
    * 90 gives 7, 180 gives 3, 270 gives 15. Headings off the 10-degree grid give -1.
    */
   final byte getSpriteIndex() {
      switch (this.heading) {
         case 0:
         case 10:
         case 350:
            return 11;
         case 20:
         case 30:
            return 10;
         case 40:
         case 50:
            return 9;
         case 60:
         case 70:
            return 8;
         case 80:
         case 90:
         case 100:
            return 7;
         case 110:
         case 120:
         case 130:
            return 6;
         case 140:
         case 150:
            return 5;
         case 160:
         case 170:
            return 4;
         case 180:
         case 190:
            return 3;
         case 200:
         case 210:
            return 2;
         case 220:
         case 230:
            return 1;
         case 240:
         case 250:
            return 0;
         case 260:
         case 270:
         case 280:
            return 15;
         case 290:
         case 300:
            return 14;
         case 310:
         case 320:
            return 13;
         case 330:
         case 340:
            return 12;
         default:
            return -1;
      }
   }

   final void draw(Graphics graphics) {
      Point2D shotPos;
      // Drawn only when the shot's screen point lies within 0..176 by 0..220.
      if (this.firing && (shotPos = cGame.toScreen(new Point2D(this.shotX.value, this.shotY.value))).x <= 176 && shotPos.x >= 0 && shotPos.y <= 220 && shotPos.y >= 0) {
         graphics.setColor(16776960);
         graphics.fillArc(shotPos.x - 2, shotPos.y - 2, 4, 4, 0, 360);
         graphics.setColor(0);
         graphics.drawArc(shotPos.x - 2, shotPos.y - 2, 4, 4, 0, 360);
      }

      // The flash counts down per draw call, so it lasts 10 drawn frames and alternates sprites 12
      // and 13 with cGame.blinkPhase.
      if (this.hitFlash > 0) {
         --this.hitFlash;
         Point2D flashPos;
         if ((flashPos = cGame.toScreen(new Point2D(this.shotX.value, this.shotY.value))).x <= 176 && flashPos.x >= 0 && flashPos.y <= 220 && flashPos.y >= 0) {
            if (cGame.blinkPhase == 0) {
               cGame.drawSprite(graphics, 2, flashPos.x - 16, flashPos.y - 16, 12);
            } else {
               cGame.drawSprite(graphics, 2, flashPos.x - 16, flashPos.y - 16, 13);
            }
         }
      }

      Point2D screenPos;
      if (this.health <= 0) {
         if (this.deathTimer < 20) {
            screenPos = cGame.toScreen(this.position);
            // deathTimer modulo 10 selects explosion sprite 8 (0-1), 9 (2-4), 10 (5-7) or 11
            // (8-9); the cycle plays twice over 20 ticks.
            if (this.deathTimer % 10 >= 0 && this.deathTimer % 10 < 2) {
               cGame.drawSprite(graphics, 2, screenPos.x - 16, screenPos.y - 16, 8);
            }

            if (this.deathTimer % 10 >= 2 && this.deathTimer % 10 < 5) {
               cGame.drawSprite(graphics, 2, screenPos.x - 16, screenPos.y - 16, 9);
            }

            if (this.deathTimer % 10 >= 5 && this.deathTimer % 10 < 8) {
               cGame.drawSprite(graphics, 2, screenPos.x - 16, screenPos.y - 16, 10);
            }

            if (this.deathTimer % 10 >= 8) {
               cGame.drawSprite(graphics, 2, screenPos.x - 16, screenPos.y - 16, 11);
            }
         }
      } else if ((screenPos = cGame.toScreen(this.position)).x > 176 || screenPos.x < 0) {
         this.onScreen = 0;
      } else if (screenPos.y <= 220 && screenPos.y >= 0) {
         // Reappearing on screen clears the turn state so followPath recomputes its turn.
         if (this.onScreen == 0) {
            this.turnDirection = -1;
            this.turnCooldown = 0;
         }

         this.onScreen = 1;
         switch (this.type) {
            case 0:
               cGame.drawSprite(graphics, this.frame, screenPos.x, screenPos.y, this.spriteIndex);
               break;
            case 1:
               cGame.drawSprite(graphics, this.frame, screenPos.x, screenPos.y, this.spriteIndex);
               // Type 1 gets a 4-pixel square on its center that switches colour with
               // cGame.blinkPhase.
               if (cGame.blinkPhase == 0) {
                  graphics.setColor(16776960);
               } else {
                  graphics.setColor(16711680);
               }

               graphics.fillRect(screenPos.x - 2, screenPos.y - 2, 4, 4);
               break;
            case 2:
               cGame.drawSprite(graphics, this.frame, screenPos.x, screenPos.y, this.spriteIndex);
         }
      } else {
         this.onScreen = 0;
      }
   }
}
