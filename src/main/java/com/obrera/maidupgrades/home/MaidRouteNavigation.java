/*
 * Keeps per-maid navigation state, server side only, in a static map keyed by UUID, and is driven
 * once per tick by either tickGeneral (safety while not travelling) or tickTravel (walking toward
 * a target). Position samples every 5 ticks feed a no-progress counter that escalates progress
 * from NORMAL to DUDANDO, ATASCADA and RUTA_FALLIDA. Each level brings wider waypoint searches,
 * obstacle clearing through MaidObstacleClearing, safe jumps and lower speeds. Waypoints are
 * scored from block-state probes and from expiring memories of bad, dangerous or good spots. A
 * maid's state persists until clear or clearAll removes it.
 */
package com.obrera.maidupgrades.home;

import com.obrera.maidupgrades.common.MaidReflectionHelper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maid-specific route guardian for MAID HOME.
 *
 * This class decides where the Maid should walk and when to repath, and keeps the Maid from
 * entering cliffs, lava or obvious traps. Obstacle clearing is delegated to MaidObstacleClearing
 * when the Maid is stuck.
 */
public final class MaidRouteNavigation {
    enum Profile { TACTICAL, TRAVEL }
    /**
     * Ordered by the noProgressTicks thresholds: DUDANDO at 20, ATASCADA at 40 and RUTA_FALLIDA at
     * 100.
     */
    enum Progress { NORMAL, DUDANDO, ATASCADA, RUTA_FALLIDA }

    enum HazardKind { NONE, CLIFF, LAVA, DAMAGE, WALL, WATER, NARROW }

    enum MemoryKind { BAD_SPOT, BAD_EDGE, DANGER_SPOT, GOOD_EXIT }

    /**
     * arrived is set only within 2 blocks of the target; failed is set when there is no id or
     * level, on a client level, or after global failure.
     */
    static final class TravelResult {
        public final boolean arrived;
        public final boolean failed;
        public final Progress progress;
        public TravelResult(boolean a, boolean f, Progress p) { arrived=a; failed=f; progress=p; }
    }

    /**
     * Entries are created lazily by either tick method and removed only through clear or clearAll.
     */
    private static final Map<java.util.UUID, State> STATES = new ConcurrentHashMap<>();
    private static final int SAMPLE_TICKS = 5;
    private static final int TACTICAL_SAFETY_TICKS = 3;
    private static final int TRAVEL_SAFETY_TICKS = 4;
    private static final int REPATH_TICKS = 8;
    private static final int MEMORY_PRUNE_TICKS = 20;
    private static final int MAX_MEMORIES = 24;
    private static final int MAX_POSITION_SAMPLES = 8;
    private static final int DUDANDO_TICKS = 20;
    private static final int ATASCADA_TICKS = 40;
    private static final int JUMP_RECOVERY_TICKS = 60;
    private static final int RUTA_FALLIDA_TICKS = 100;
    /**
     * noGlobalProgressTicks grows by SAMPLE_TICKS per sample, so this is about 1200 ticks without
     * getting 0.75 blocks closer than the best distance so far.
     */
    private static final int GLOBAL_FAILURE_TICKS = 1200;
    private static final double MIN_PROGRESS = 0.35D;
    /**
     * Squared distances: 4.0 means within 2 blocks.
     */
    private static final double ARRIVE_SQ = 4.0D;
    private static final double WAYPOINT_REACHED_SQ = 4.0D;
    private static final double NORMAL_WAYPOINT = 12.0D;
    private static final double WIDE_WAYPOINT = 16.0D;
    private static final double CLIFF_DROP = 4.0D;

    private MaidRouteNavigation() {}

    /**
     * Motion sampling and memory pruning run on every call, while hazard and obstacle checks are
     * skipped whenever MaidHomeData.isGoing is true. NaN targets keep target-progress counting
     * off.
     */
    public static void tickGeneral(Object maid, int tick) {
        java.util.UUID id = MaidReflectionHelper.uuid(maid);
        Object level = MaidReflectionHelper.level(maid);
        if (id == null || level == null || MaidReflectionHelper.clientLevel(level)) return;
        State s = STATES.computeIfAbsent(id, k -> new State());
        updateMotionSample(maid, s, tick, Double.NaN, Double.NaN, Double.NaN, false);
        prune(s, tick);
        if (MaidHomeData.isGoing(maid)) return;
        if (tick % TACTICAL_SAFETY_TICKS == 0) {
            Direction d = movementDirection(maid, s, Double.NaN, Double.NaN);
            if (d.valid()) applyTacticalSafety(maid, s, lookAhead(maid, s, d.x, d.z, Profile.TACTICAL), d, tick);
        }
        // Below 0.08 blocks per tick movementDirection usually has no heading to give, so NaN is
        // passed and obstacle clearing works without a direction.
        if (tick % TACTICAL_SAFETY_TICKS == 0 && s.lastHorizontalSpeed < 0.08D) {
            Direction d = movementDirection(maid, s, Double.NaN, Double.NaN);
            MaidObstacleClearing.tickGeneral(maid, tick, d.valid() ? d.x : Double.NaN, d.valid() ? d.z : Double.NaN);
        }
    }

    public static TravelResult tickTravel(Object maid, int tick, double tx, double ty, double tz) {
        java.util.UUID id = MaidReflectionHelper.uuid(maid);
        Object level = MaidReflectionHelper.level(maid);
        if (id == null || level == null || MaidReflectionHelper.clientLevel(level)) return new TravelResult(false, true, Progress.RUTA_FALLIDA);
        State s = STATES.computeIfAbsent(id, k -> new State());

        double x = MaidReflectionHelper.x(maid), y = MaidReflectionHelper.y(maid), z = MaidReflectionHelper.z(maid);
        // Arrival is tested before sampling, so reaching the target resets both counters and
        // returns without touching navigation.
        if (distSq(x, y, z, tx, ty, tz) <= ARRIVE_SQ) {
            s.progress = Progress.NORMAL; s.noProgressTicks = 0; s.noGlobalProgressTicks = 0;
            return new TravelResult(true, false, s.progress);
        }

        updateMotionSample(maid, s, tick, tx, ty, tz, true);
        prune(s, tick);
        detectOscillation(s, tick);

        if (s.noGlobalProgressTicks >= GLOBAL_FAILURE_TICKS) {
            MaidReflectionHelper.stopNavigation(maid);
            return new TravelResult(false, true, Progress.RUTA_FALLIDA);
        }

        // A new waypoint is needed when there is none, when it is within 2 blocks, when it is
        // older than 120 ticks, or when a hazard or oscillation has forced one.
        boolean needNewWaypoint = !s.waypointValid
                || distSq(x, y, z, s.wx, s.wy, s.wz) <= WAYPOINT_REACHED_SQ
                || tick - s.waypointCreatedTick > 120
                || s.forceNewWaypoint;
        if (needNewWaypoint) {
            // The search turns to emergency mode (wider fan, longer reach) once the route is
            // failing or the counter has reached 100.
            chooseWaypoint(maid, s, tx, ty, tz, tick, s.progress == Progress.RUTA_FALLIDA || s.noProgressTicks >= RUTA_FALLIDA_TICKS);
            s.forceNewWaypoint = false;
        }

        Direction dir = movementDirection(maid, s, s.wx, s.wz);
        Hazard hazard = Hazard.NONE;
        // The look-ahead runs only every 4 ticks; on other ticks the last hazard is reused, so the
        // speed stays damped between probes.
        if (dir.valid() && tick % TRAVEL_SAFETY_TICKS == 0) {
            hazard = lookAhead(maid, s, dir.x, dir.z, Profile.TRAVEL);
            s.lastHazard = hazard;
            if (hazard.kind != HazardKind.NONE && hazard.immediate) {
                // DANGER_SPOT adds a 1200 penalty, and chooseWaypoint drops any candidate scoring
                // 1000 or more, so this spot is avoided for 300 ticks.
                addMemory(s, new Memory(MemoryKind.DANGER_SPOT, hazard.x, hazard.y, hazard.z,
                        hazard.kind == HazardKind.CLIFF ? 2.0D : 1.5D, tick + 300));
                MaidReflectionHelper.stopNavigation(maid);
                brakeHorizontal(maid, 0.18D);
                s.forceNewWaypoint = true;
                chooseWaypoint(maid, s, tx, ty, tz, tick, true);
            }
        } else hazard = s.lastHazard == null ? Hazard.NONE : s.lastHazard;

        // Only the DUDANDO level is refreshed here, every 8 ticks.
        if (s.noProgressTicks >= DUDANDO_TICKS && s.progress == Progress.DUDANDO && tick % REPATH_TICKS == 0) {
            s.forceRepath = true;
        }
        if (s.noProgressTicks >= ATASCADA_TICKS) {
            s.progress = Progress.ATASCADA;
            if (!s.markedCurrentStuck) {
                addMemory(s, new Memory(MemoryKind.BAD_SPOT, x, y, z, 1.75D, tick + 300));
                s.markedCurrentStuck = true;
            }
            // chooseWaypoint leaves the counter alone at 40 or more, so picking again every 10
            // ticks does not undo the escalation.
            if (tick % 10 == 0) { chooseWaypoint(maid, s, tx, ty, tz, tick, true); s.forceRepath = true; }
        }

        if (s.noProgressTicks >= ATASCADA_TICKS) {
            MaidObstacleClearing.Result clear = MaidObstacleClearing.tickTravel(maid, tick,
                    dir.valid() ? dir.x : Double.NaN, dir.valid() ? dir.z : Double.NaN,
                    s.noProgressTicks, tx, ty, tz);
            if (clear == MaidObstacleClearing.Result.CHANGED) {
                // A changed block counts as partial progress. For example, 45 drops to 25, and the
                // counter never falls below 20, so the state stays at least DUDANDO.
                s.noProgressTicks = Math.max(DUDANDO_TICKS, s.noProgressTicks - 20);
                s.markedCurrentStuck = false;
                s.forceNewWaypoint = true;
                s.forceRepath = true;
                chooseWaypoint(maid, s, tx, ty, tz, tick, true);
                return new TravelResult(false, false, s.progress);
            }
            // Returning here skips the navigate call at the end, so no new path is issued while
            // clearing is in progress.
            if (clear == MaidObstacleClearing.Result.BUSY) return new TravelResult(false, false, s.progress);
        }

        if (s.noProgressTicks >= JUMP_RECOVERY_TICKS && tick % REPATH_TICKS == 0) trySafeJump(maid, s, dir, tick);
        if (s.noProgressTicks >= RUTA_FALLIDA_TICKS) {
            s.progress = Progress.RUTA_FALLIDA;
            // addMemory merges with an existing BAD_EDGE within 1.5 blocks, so adding one each
            // tick only refreshes its expiry.
            if (s.waypointValid) addMemory(s, new Memory(MemoryKind.BAD_EDGE, s.wx, s.wy, s.wz, 2.25D, tick + 360));
            if (tick % 12 == 0) { chooseWaypoint(maid, s, tx, ty, tz, tick, true); s.forceRepath = true; }
        }

        // Example: a non-immediate cliff gives 0.55, ATASCADA caps at 0.70, so the result is 0.55;
        // an immediate hazard is capped further at 0.35.
        double speed = adaptiveSpeed(hazard, s.progress);
        if (hazard.immediate) speed = Math.min(speed, 0.35D);
        // The path is reissued every 8 ticks or when forced, not every tick.
        if (s.waypointValid && (s.forceRepath || tick % REPATH_TICKS == 0)) {
            MaidReflectionHelper.navigate(maid, s.wx, s.wy, s.wz, speed);
            s.forceRepath = false;
        }
        return new TravelResult(false, false, s.progress);
    }

    public static void clear(Object maid) {
        java.util.UUID id = MaidReflectionHelper.uuid(maid);
        if (id != null) STATES.remove(id);
        MaidObstacleClearing.clear(maid);
    }

    public static void clearAll() {
        STATES.clear();
        MaidObstacleClearing.clearAll();
    }

    /**
     * Returns "PROGRESS/HAZARD", or "NORMAL" when no state exists yet.
     */
    public static String debugState(Object maid) {
        java.util.UUID id = MaidReflectionHelper.uuid(maid);
        State s = id == null ? null : STATES.get(id);
        if (s == null) return "NORMAL";
        return s.progress.name() + "/" + (s.lastHazard == null ? "NONE" : s.lastHazard.kind.name());
    }

    /**
     * The first call only records positions and returns, so it never counts as progress or as no
     * progress.
     */
    private static void updateMotionSample(Object maid, State s, int tick, double tx, double ty, double tz, boolean targetMode) {
        double x = MaidReflectionHelper.x(maid), y = MaidReflectionHelper.y(maid), z = MaidReflectionHelper.z(maid);
        if (!s.initialized) {
            s.initialized = true; s.lastX=x; s.lastY=y; s.lastZ=z; s.sampleX=x; s.sampleY=y; s.sampleZ=z;
            if (targetMode) { double d=Math.sqrt(distSq(x,y,z,tx,ty,tz)); s.lastTargetDistance=d; s.bestTargetDistance=d; }
            return;
        }
        double dx=x-s.lastX, dz=z-s.lastZ;
        s.lastHorizontalSpeed=Math.sqrt(dx*dx+dz*dz);
        // The heading changes only above 0.01 blocks per tick, so jitter while standing still
        // keeps the previous direction.
        if (s.lastHorizontalSpeed>0.01D) { s.lastDirX=dx/s.lastHorizontalSpeed; s.lastDirZ=dz/s.lastHorizontalSpeed; }
        s.lastX=x; s.lastY=y; s.lastZ=z;
        if (tick % SAMPLE_TICKS != 0) return;
        double physical=Math.sqrt(distSq(x,y,z,s.sampleX,s.sampleY,s.sampleZ)); s.sampleX=x; s.sampleY=y; s.sampleZ=z;
        s.positionSamples.addLast(packBlock(x,y,z)); while(s.positionSamples.size()>MAX_POSITION_SAMPLES) s.positionSamples.removeFirst();
        if (targetMode) {
            double d=Math.sqrt(distSq(x,y,z,tx,ty,tz));
            // Progress means getting 0.35 closer to the target since the last sample, or moving
            // 0.35 blocks physically. If tickGeneral created the state, lastTargetDistance is
            // still infinite, so the first target sample counts as progress and sets
            // bestTargetDistance.
            boolean progress=(s.lastTargetDistance - d >= MIN_PROGRESS) || physical >= MIN_PROGRESS && s.lastTargetDistance > 0.0D;
            boolean global=s.bestTargetDistance - d >= 0.75D;
            if (progress) {
                if (s.progress == Progress.ATASCADA || s.progress == Progress.RUTA_FALLIDA) addMemory(s, new Memory(MemoryKind.GOOD_EXIT,x,y,z,2.0D,tick+240));
                // Progress takes off 10 per sample while a stalled sample adds 5, so 45 goes to 35
                // and then 25. The state returns to NORMAL only below 20.
                s.noProgressTicks=Math.max(0,s.noProgressTicks-10); s.markedCurrentStuck=false;
                if(s.noProgressTicks<DUDANDO_TICKS)s.progress=Progress.NORMAL;
            } else { s.noProgressTicks += SAMPLE_TICKS; if(s.noProgressTicks>=RUTA_FALLIDA_TICKS)s.progress=Progress.RUTA_FALLIDA; else if(s.noProgressTicks>=ATASCADA_TICKS)s.progress=Progress.ATASCADA; else if(s.noProgressTicks>=DUDANDO_TICKS)s.progress=Progress.DUDANDO; }
            if(global){s.bestTargetDistance=d; s.noGlobalProgressTicks=0;} else s.noGlobalProgressTicks += SAMPLE_TICKS;
            s.lastTargetDistance=d;
        }
    }

    private static void detectOscillation(State s, int tick) {
        // At least six samples are needed; only the last four are compared.
        if(s.positionSamples.size()<6)return; Long[] a=s.positionSamples.toArray(new Long[0]); int n=a.length;
        // Matches an A,B,A,B pattern with A different from B, meaning the maid bounced between two
        // blocks across samples taken 5 ticks apart.
        if(a[n-1].equals(a[n-3]) && a[n-2].equals(a[n-4]) && !a[n-1].equals(a[n-2])) {
            double[] p1=unpackBlock(a[n-1]), p2=unpackBlock(a[n-2]);
            addMemory(s,new Memory(MemoryKind.BAD_SPOT,p1[0],p1[1],p1[2],1.5D,tick+260));
            addMemory(s,new Memory(MemoryKind.BAD_SPOT,p2[0],p2[1],p2[2],1.5D,tick+260));
            // Raising the counter to at least 40 puts the maid straight into the ATASCADA handling
            // in tickTravel.
            s.noProgressTicks=Math.max(s.noProgressTicks,ATASCADA_TICKS); s.progress=Progress.ATASCADA; s.forceNewWaypoint=true;
        }
    }

    /**
     * Tries a fan of angles around the direct heading at several distances and keeps the candidate
     * with the lowest cost.
     */
    private static void chooseWaypoint(Object maid, State s, double tx, double ty, double tz, int tick, boolean emergency) {
        double x=MaidReflectionHelper.x(maid), y=MaidReflectionHelper.y(maid), z=MaidReflectionHelper.z(maid);
        double dx=tx-x, dz=tz-z; double h=Math.sqrt(dx*dx+dz*dz);
        // With the target straight above or below there is no heading, so the target itself
        // becomes the waypoint.
        if(h<0.001D){s.wx=tx;s.wy=ty;s.wz=tz;s.waypointValid=true;s.waypointCreatedTick=tick;s.noProgressTicks=0;s.markedCurrentStuck=false;s.progress=Progress.NORMAL;return;}
        double base=Math.atan2(dz,dx); double reach=Math.min(h, emergency?WIDE_WAYPOINT:NORMAL_WAYPOINT);
        double[] angles= emergency ? new double[]{0,35,-35,70,-70,105,-105,140,-140} : new double[]{0,28,-28,55,-55,85,-85};
        double[] distances= emergency ? new double[]{reach, Math.min(12.0D,reach), Math.min(8.0D,reach)} : new double[]{reach, Math.min(8.0D,reach)};
        Candidate best=null;
        Object level=MaidReflectionHelper.level(maid);
        // The preferred y moves toward the target height, clamped to plus or minus 6 and scaled by
        // distance. Candidates are rejected if they have no standing spot, lava, damage or
        // immediate danger on the corridor, or memory penalties of 1000 or more. Cost adds 0.035
        // per degree and 0.45 per block of climb, so 28 degrees and 1 block up adds 1.43.
        for(double targetDistance:distances){ if(targetDistance<2.0D)continue; for(double deg:angles){ double rad=base+Math.toRadians(deg); double cx=x+Math.cos(rad)*targetDistance, cz=z+Math.sin(rad)*targetDistance; Double cy=findStandY(level,cx,cz,y+clamp(ty-y,-6.0D,6.0D)*(targetDistance/Math.max(h,targetDistance))); if(cy==null)continue; Hazard h2=corridorHazard(maid,x,y,z,cx,cy,cz); if(h2.kind==HazardKind.LAVA||h2.kind==HazardKind.DAMAGE||h2.immediate)continue; double mem=memoryPenalty(s,cx,cy,cz,tick); if(mem>=1_000.0D)continue; double tHeur=Math.sqrt(distSq(cx,cy,cz,tx,ty,tz)); double cost=tHeur + Math.abs(deg)*0.035D + Math.abs(cy-y)*0.45D + (h2.kind==HazardKind.NONE?0D:(h2.kind==HazardKind.WATER?2.5D:8.0D)) + mem; Candidate cand=new Candidate(cx,cy,cz,cost); if(best==null||cand.score<best.score)best=cand; } }
        // Fallback when nothing qualifies is a straight step toward the target with y clamped to
        // plus or minus 4. For example, h=20 with reach 12 gives step 0.6.
        if(best==null){ double step=Math.min(1.0D,reach/h); s.wx=x+dx*step; s.wz=z+dz*step; s.wy=y+clamp(ty-y,-4.0D,4.0D);} else { s.wx=best.x;s.wy=best.y;s.wz=best.z;}
        // A waypoint choice zeroes noProgressTicks and returns progress to NORMAL only while the
        // Maid is below ATASCADA_TICKS, so stuck escalation keeps building across re-picks.
        s.waypointValid=true;s.waypointCreatedTick=tick;s.forceRepath=true;if(s.noProgressTicks<ATASCADA_TICKS){s.noProgressTicks=0;s.markedCurrentStuck=false;s.progress=Progress.NORMAL;}
    }

    private static Hazard corridorHazard(Object maid,double x1,double y1,double z1,double x2,double y2,double z2){
        // The number of probes is ceil(d/2.5) kept between 2 and 6; for example, d=12 gives 5
        // evenly spaced probes ending at the candidate.
        double dx=x2-x1,dz=z2-z1,d=Math.sqrt(dx*dx+dz*dz); if(d<0.01D)return Hazard.NONE; dx/=d;dz/=d; int n=Math.min(6,Math.max(2,(int)Math.ceil(d/2.5D))); Hazard worst=Hazard.NONE; Object level=MaidReflectionHelper.level(maid);
        // Lava, damage or an immediate hazard returns at once; otherwise the most severe hazard
        // seen is kept.
        for(int i=1;i<=n;i++){double t=(double)i/n; Hazard h=probe(level,x1+(x2-x1)*t,y1+(y2-y1)*t,z1+(z2-z1)*t,dx,dz); if(h.severity>worst.severity)worst=h; if(h.immediate||h.kind==HazardKind.LAVA||h.kind==HazardKind.DAMAGE)return h;}
        return worst;
    }

    private static Hazard lookAhead(Object maid,State s,double dx,double dz,Profile profile){
        Object level=MaidReflectionHelper.level(maid); double x=MaidReflectionHelper.x(maid),y=MaidReflectionHelper.y(maid),z=MaidReflectionHelper.z(maid);
        // Distance grows with speed: 2.5+8*speed clamped to 3..8, and tactical mode caps it at
        // 6.5. For example, 0.2 blocks per tick gives 4.1 blocks over 5 steps.
        double speed=Math.max(s.lastHorizontalSpeed,0.05D); double dist=clamp(2.5D+speed*8.0D,3.0D,8.0D); if(profile==Profile.TACTICAL)dist=Math.min(dist,6.5D);
        int steps=Math.max(3,(int)Math.ceil(dist)); Hazard worst=Hazard.NONE; double px=-dz,pz=dx;
        // Past 35% of the distance, two side probes 0.55 blocks off the heading are added.
        // Severity 2 or more in the first two steps counts as immediate, and immediate cliff, lava
        // or damage ends the scan at once.
        for(int i=1;i<=steps;i++){double t=dist*i/steps; double[] sides=(double)i/steps>0.35D?new double[]{0,0.55D,-0.55D}:new double[]{0}; for(double side:sides){Hazard h=probe(level,x+dx*t+px*side,y,z+dz*t+pz*side,dx,dz); if(i<=2&&h.severity>=2)h=h.withImmediate(true); if(h.severity>worst.severity||(h.immediate&&!worst.immediate))worst=h; if(h.immediate&&(h.kind==HazardKind.CLIFF||h.kind==HazardKind.LAVA||h.kind==HazardKind.DAMAGE))return h;}}
        return worst;
    }

    private static Hazard probe(Object level,double x,double y,double z,double dx,double dz){
        // Checks the block at feet height, the one above for the head and the one below; an
        // unreadable block gives no hazard.
        int X=floor(x),Y=floor(y),Z=floor(z); String feet=blockString(level,X,Y,Z), head=blockString(level,X,Y+1,Z), under=blockString(level,X,Y-1,Z);
        if("unknown".equals(feet)||"unknown".equals(head)||"unknown".equals(under))return Hazard.NONE;
        if(isLava(feet)||isLava(under))return new Hazard(HazardKind.LAVA,x,Y,z,4,false);
        if(isDamaging(feet)||isDamaging(under))return new Hazard(HazardKind.DAMAGE,x,Y,z,4,false);
        boolean standable=passable(feet)&&passable(head);
        // WALL is a one-block step (feet blocked, two open above); any other blocked body space is
        // NARROW.
        if(!standable) { String up=blockString(level,X,Y+2,Z); return new Hazard(!passable(feet)&&passable(head)&&passable(up)?HazardKind.WALL:HazardKind.NARROW,x,Y,z,2,false); }
        if(isWater(feet))return new Hazard(HazardKind.WATER,x,Y,z,1,false);
        int support=findSupportY(level,X,Y-1,Z,7); if(support==Integer.MIN_VALUE)return new Hazard(HazardKind.CLIFF,x,Y,z,4,false);
        // Example: standing y 64 with support at 60 gives a drop of 3, which is severity 2. No
        // support within 7 blocks, or lava or a damaging block below, counts as a severity-4
        // cliff.
        double drop=Y-(support+1); if(drop>=CLIFF_DROP)return new Hazard(HazardKind.CLIFF,x,support,z,4,false); if(drop>=2.0D)return new Hazard(HazardKind.CLIFF,x,support,z,2,false); return Hazard.NONE;
    }

    /**
     * Always records the hazard for debugState. Immediate cliff, lava or damage stops the maid,
     * brakes to 10% and sidesteps 2.2 blocks toward the safer side at speed 0.45; a distant one
     * only brakes to 65%.
     */
    private static void applyTacticalSafety(Object maid,State s,Hazard h,Direction dir,int tick){
        s.lastHazard=h; if(h.kind==HazardKind.NONE)return;
        if(h.kind==HazardKind.CLIFF||h.kind==HazardKind.LAVA||h.kind==HazardKind.DAMAGE){
            addMemory(s,new Memory(MemoryKind.DANGER_SPOT,h.x,h.y,h.z,1.75D,tick+240));
            // side=1 gives the offset (-dir.z, dir.x), the same left point that chooseSaferSide
            // scores.
            if(h.immediate){MaidReflectionHelper.stopNavigation(maid);brakeHorizontal(maid,0.10D);double side=chooseSaferSide(maid,s,dir,tick); if(side!=0.0D){double sx=MaidReflectionHelper.x(maid)+(-dir.z*side)*2.2D,sz=MaidReflectionHelper.z(maid)+(dir.x*side)*2.2D;Double sy=findStandY(MaidReflectionHelper.level(maid),sx,sz,MaidReflectionHelper.y(maid));if(sy!=null)MaidReflectionHelper.navigate(maid,sx,sy,sz,0.45D);}} else brakeHorizontal(maid,0.65D);
        } else if((h.kind==HazardKind.WALL||h.kind==HazardKind.NARROW)&&tick%(TRAVEL_SAFETY_TICKS*2)==0) trySafeJump(maid,s,dir,tick);
    }

    /**
     * Each side 2 blocks out scores its memory penalty plus 20 per hazard severity. Ties favour
     * the left, and 0 means both sides are blocked by memories of 1000 or more.
     */
    private static double chooseSaferSide(Object maid,State s,Direction dir,int tick){Object level=MaidReflectionHelper.level(maid);double x=MaidReflectionHelper.x(maid),y=MaidReflectionHelper.y(maid),z=MaidReflectionHelper.z(maid);double lx=x-dir.z*2,lz=z+dir.x*2,rx=x+dir.z*2,rz=z-dir.x*2;Hazard l=probe(level,lx,y,lz,dir.x,dir.z),r=probe(level,rx,y,rz,dir.x,dir.z);double ls=memoryPenalty(s,lx,y,lz,tick)+l.severity*20.0D,rs=memoryPenalty(s,rx,y,rz,tick)+r.severity*20.0D;if(ls>=1_000&&rs>=1_000)return 0.0D;return ls<=rs?1.0D:-1.0D;}

    /**
     * Jumps only if 1.1 blocks ahead is a wall or narrow gap and the landing 2 blocks ahead and 1
     * up is not a cliff, lava or damage. The jump control call is skipped if it cannot be looked
     * up.
     */
    private static void trySafeJump(Object maid,State s,Direction dir,int tick){if(dir==null||!dir.valid())return;Object level=MaidReflectionHelper.level(maid);double x=MaidReflectionHelper.x(maid),y=MaidReflectionHelper.y(maid),z=MaidReflectionHelper.z(maid);Hazard front=probe(level,x+dir.x*1.1D,y,z+dir.z*1.1D,dir.x,dir.z),high=probe(level,x+dir.x*2.0D,y+1.0D,z+dir.z*2.0D,dir.x,dir.z);if((front.kind==HazardKind.WALL||front.kind==HazardKind.NARROW)&&high.kind!=HazardKind.CLIFF&&high.kind!=HazardKind.LAVA&&high.kind!=HazardKind.DAMAGE){Object j=MaidReflectionHelper.invokeFirst(maid,new String[]{"m_21569_","getJumpControl"});if(j!=null)MaidReflectionHelper.invokeFirst(j,new String[]{"m_24901_","jump"});}}

    /**
     * Prefers the actual heading when moving faster than 0.015 per tick, then the direction toward
     * the target, otherwise NONE.
     */
    private static Direction movementDirection(Object maid,State s,double tx,double tz){
        if(s.lastHorizontalSpeed>0.015D)return new Direction(s.lastDirX,s.lastDirZ);
        if(!Double.isNaN(tx)&&!Double.isNaN(tz)){double dx=tx-MaidReflectionHelper.x(maid),dz=tz-MaidReflectionHelper.z(maid),n=Math.sqrt(dx*dx+dz*dz);if(n>0.001D)return new Direction(dx/n,dz/n);}return Direction.NONE;
    }

    /**
     * Returns 1.0 when there is no hazard and normal progress; the result is always clamped to
     * 0.20..1.0.
     */
    private static double adaptiveSpeed(Hazard h,Progress p){double v=1.0D;if(h!=null)switch(h.kind){case CLIFF->v=h.immediate?0.30D:0.55D;case LAVA,DAMAGE->v=h.immediate?0.25D:0.45D;case WALL,NARROW->v=0.65D;case WATER->v=0.75D;default->{}} if(p==Progress.DUDANDO)v=Math.min(v,0.85D); if(p==Progress.ATASCADA)v=Math.min(v,0.70D); if(p==Progress.RUTA_FALLIDA)v=Math.min(v,0.60D); return clamp(v,0.20D,1.0D);}

    /**
     * Searches outward from the preferred height, 0, +1, -1 up to plus or minus 8, and returns the
     * first open two-block space over safe support. Water with support within 3 blocks below also
     * counts; otherwise the result is null.
     */
    private static Double findStandY(Object level,double x,double z,double preferred){int X=floor(x),Z=floor(z),base=floor(preferred);int[] ys={0,1,-1,2,-2,3,-3,4,-4,5,-5,6,-6,7,-7,8,-8};for(int off:ys){int y=base+off;String f=blockString(level,X,y,Z),h=blockString(level,X,y+1,Z),u=blockString(level,X,y-1,Z);if(passable(f)&&passable(h)&&support(u)&&!isDamaging(u)&&!isLava(u))return (double)y;if(isWater(f)&&passable(h)&&findSupportY(level,X,y-1,Z,3)!=Integer.MIN_VALUE)return (double)y;}return null;}

    /**
     * Scans max+1 blocks downward; lava or a damaging block ends the scan with MIN_VALUE, the same
     * result as no support.
     */
    private static int findSupportY(Object level,int x,int y,int z,int max){for(int i=0;i<=max;i++){int yy=y-i;String b=blockString(level,x,yy,z);if(support(b))return yy;if(isLava(b)||isDamaging(b))return Integer.MIN_VALUE;}return Integer.MIN_VALUE;}

    /**
     * Every check below works on substrings of this lowercase block-state text; any failure gives
     * "unknown".
     */
    private static String blockString(Object level,int x,int y,int z){try{Object pos=MaidReflectionHelper.newBlockPos(x,y,z);if(pos==null)return "unknown";Object state=MaidReflectionHelper.invokeFirst(level,new String[]{"m_8055_","getBlockState"},pos);if(state==null)return "unknown";Object air=MaidReflectionHelper.invokeFirst(state,new String[]{"m_60795_","isAir"});if(air instanceof Boolean ab&&ab)return "air";return String.valueOf(state).toLowerCase();}catch(Throwable ignored){return "unknown";}}

    /**
     * Plants such as grass, flowers, ferns and vines count as walkable space, but grass_block does
     * not.
     */
    private static boolean passable(String s){if(s==null)return true;return s.equals("air")||s.contains("air]")||isWater(s)||(s.contains("grass")&&!s.contains("grass_block"))||s.contains("flower")||s.contains("fern")||s.contains("vine")||s.contains("snow}[layers=1]")||s.contains("tall_grass");}

    private static boolean support(String s){return s!=null&&!s.equals("unknown")&&!passable(s)&&!isLava(s)&&!s.contains("fire")&&!s.contains("powder_snow");}

    /**
     * Excludes waterlogged blocks so that only actual water counts.
     */
    private static boolean isWater(String s){return s!=null&&s.contains("water")&&!s.contains("waterlogged");}

    private static boolean isLava(String s){return s!=null&&s.contains("lava");}

    private static boolean isDamaging(String s){if(s==null)return false;return s.contains("fire")||s.contains("magma")||s.contains("cactus")||s.contains("sweet_berry_bush")||s.contains("campfire")||s.contains("powder_snow")||s.contains("wither_rose");}

    /**
     * Scales only the x and z motion and keeps y, so falling and jumping are not slowed. Errors
     * are ignored.
     */
    private static void brakeHorizontal(Object maid,double factor){try{Object v=MaidReflectionHelper.invokeFirst(maid,new String[]{"m_20184_","getDeltaMovement"});if(v==null)return;double x=component(v,"x","m_7096_",0),y=component(v,"y","m_7098_",1),z=component(v,"z","m_7094_",2);MaidReflectionHelper.invokeFirst(maid,new String[]{"m_20334_","setDeltaMovement"},x*factor,y,z*factor);}catch(Throwable ignored){}}

    /**
     * Reads the public field first, then a getter; yields 0 if neither works.
     */
    private static double component(Object vec,String field,String method,int idx){Object f=MaidReflectionHelper.field(vec,field);if(f instanceof Number n)return n.doubleValue();Object m=MaidReflectionHelper.invokeFirst(vec,new String[]{method,"get"+field.toUpperCase()});if(m instanceof Number n)return n.doubleValue();return 0.0D;}

    /**
     * Sums every live memory whose radius covers the point; expired but not yet pruned memories
     * are skipped. A single DANGER_SPOT passes the 1000 rejection line even after a GOOD_EXIT's
     * -10, while two BAD_EDGE memories total 800 and do not.
     */
    private static double memoryPenalty(State s,double x,double y,double z,int tick){double pen=0.0D;for(Memory m:s.memories){if(m.expiryTick<tick||distSq(x,y,z,m.x,m.y,m.z)>m.radius*m.radius)continue;switch(m.kind){case BAD_SPOT->pen+=160.0D;case BAD_EDGE->pen+=400.0D;case DANGER_SPOT->pen+=1_200.0D;case GOOD_EXIT->pen-=10.0D;}}return pen;}

    /**
     * A memory of the same kind within 1.5 blocks is updated in place (later expiry, newer
     * position, larger radius); otherwise the new one is appended and the oldest beyond 24 are
     * dropped.
     */
    private static void addMemory(State s,Memory m){for(Memory old:s.memories){if(old.kind==m.kind&&distSq(old.x,old.y,old.z,m.x,m.y,m.z)<=2.25D){old.expiryTick=Math.max(old.expiryTick,m.expiryTick);old.x=m.x;old.y=m.y;old.z=m.z;old.radius=Math.max(old.radius,m.radius);return;}}s.memories.addLast(m);while(s.memories.size()>MAX_MEMORIES)s.memories.removeFirst();}

    /**
     * Runs only on ticks divisible by 20; memoryPenalty already ignores expired entries in
     * between.
     */
    private static void prune(State s,int tick){if(tick%MEMORY_PRUNE_TICKS!=0)return;s.memories.removeIf(m->m.expiryTick<tick);}

    // Packs the block coordinates as 26 bits x, 26 bits z and 12 bits y.
    private static long packBlock(double x,double y,double z){int X=floor(x),Y=floor(y),Z=floor(z);return (((long)X&0x3FF_FF_FFL)<<38)|(((long)Z&0x3FF_FF_FFL)<<12)|((long)Y&0xFFFL);}

    /**
     * Arithmetic shifts sign-extend each field; x and z become block centres, y the block floor.
     * Only equality of packed values is used elsewhere.
     */
    private static double[] unpackBlock(long v){return new double[]{((int)(v>>38))+0.5D,((int)((v<<52)>>52)),((int)((v<<26)>>38))+0.5D};}

    private static double distSq(double ax,double ay,double az,double bx,double by,double bz){double dx=ax-bx,dy=ay-by,dz=az-bz;return dx*dx+dy*dy+dz*dz;}

    private static double clamp(double v,double min,double max){return Math.max(min,Math.min(max,v));}

    private static int floor(double v){return (int)Math.floor(v);}

    /**
     * Mutable per-maid state shared by all methods here; target distances start infinite so the
     * first target sample always counts as progress.
     */
    private static final class State {
        public boolean initialized;public double lastX,lastY,lastZ,sampleX,sampleY,sampleZ,lastHorizontalSpeed,lastDirX,lastDirZ;
        public double lastTargetDistance=Double.POSITIVE_INFINITY,bestTargetDistance=Double.POSITIVE_INFINITY;public int noProgressTicks,noGlobalProgressTicks;
        public Progress progress=Progress.NORMAL;public boolean markedCurrentStuck,waypointValid,forceNewWaypoint,forceRepath;public double wx,wy,wz;public int waypointCreatedTick;
        public Hazard lastHazard=Hazard.NONE;public final Deque<Long> positionSamples=new ArrayDeque<>();public final Deque<Memory> memories=new ArrayDeque<>();
    }
    /**
     * Fields are mutable so that addMemory can merge repeated reports into one entry.
     */
    private static final class Memory{public final MemoryKind kind;public double x,y,z,radius;public int expiryTick;public Memory(MemoryKind k,double x,double y,double z,double r,int e){kind=k;this.x=x;this.y=y;this.z=z;radius=r;expiryTick=e;}}
    /**
     * valid needs a length above 0.5, so unit headings pass and NONE fails.
     */
    private static final class Direction{public static final Direction NONE=new Direction(0,0);public final double x,z;public Direction(double x,double z){this.x=x;this.z=z;}public boolean valid(){return x*x+z*z>0.25D;}}
    private static final class Hazard{public static final Hazard NONE=new Hazard(HazardKind.NONE,0,0,0,0,false);public final HazardKind kind;public final double x,y,z;public final int severity;public final boolean immediate;public Hazard(HazardKind k,double x,double y,double z,int s,boolean i){kind=k;this.x=x;this.y=y;this.z=z;severity=s;immediate=i;}public Hazard withImmediate(boolean i){return new Hazard(kind,x,y,z,severity,i);}}
    /**
     * Lower score is better; see the cost in chooseWaypoint.
     */
    private static final class Candidate{public final double x,y,z,score;public Candidate(double x,double y,double z,double s){this.x=x;this.y=y;this.z=z;score=s;}}
}
