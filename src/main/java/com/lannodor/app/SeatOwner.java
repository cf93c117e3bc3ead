/*
 * Tracks, for one user, the seat they are treated as holding, and reconciles local sit and leave
 * calls with member snapshots. sit and leave record the local intent and its time. onMembers keeps
 * first-sighting times for other occupants, settles two users on one seat, and after a grace
 * period adopts the seat the snapshot shows for me, reporting the outcome as an N_* code. reset
 * clears everything.
 */
package com.lannodor.app;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Tracks which seat the local user holds: pending sits, duplicate-seat clashes
 * (tie-break by id) and adopting the seat reported by member snapshots.
 */
final class SeatOwner {
  /** onMembers() results: */
  static final int N_NONE = 0;    // nothing to report
  static final int N_TAKEN = 1;   // my seat was dropped by the snapshot
  static final int N_FRESH = 2;   // first snapshot sighting of me on a seat
  static final int N_CLASH = 3;   // lost a duplicate-seat tie-break
  static final int N_ADOPT = 4;   // effective seat changed
  
  private int seat = 0;           // effective seat I'm treated as holding
  private boolean pend = false;   // local sit awaiting confirmation
  private long at = 0L;           // time of the last local sit/leave or seat change
  private boolean fresh = true;   // first snapshot with me in it not seen yet
  /**
   * Keys missing from the latest snapshot are pruned, so only current occupants are kept.
   */
  private final Map<String, Long> seenAt = new HashMap<>(); // "id:seat" → first sighting
  private int clashK = 0;
  private String clashId = null;
  private long clashT = 0L;
  
  int seat() { return this.seat; }
  boolean pend() { return this.pend; }
  long at() { return this.at; }
  boolean fresh() { return this.fresh; }

  void reset() {
    this.seat = 0;
    this.pend = false;
    this.at = 0L;
    this.fresh = true;
    this.seenAt.clear();
    this.clashK = 0;
    this.clashId = null;
    this.clashT = 0L;
  }
  
  /** Local sit. */
  void sit(int seat, long now) {
    // A non-positive seat acts like a leave but still stamps the time.
    this.seat = seat > 0 ? seat : 0;
    this.pend = seat > 0;
    this.at = now;
    this.clashK = 0;
    this.clashId = null;
  }
  
  /** Local leave. */
  void leave(long now) {
    this.seat = 0;
    this.pend = false;
    this.at = now;
    this.clashK = 0;
    this.clashId = null;
  }
  
  /**
   * Returns the first matching index or -1, skipping null ids.
   */
  private static int find(String[] ids, String id) {
    for (int i = 0; i < ids.length; i++) {
      if (ids[i] != null && ids[i].equals(id)) return i;
    }
    return -1;
  }
  
  /**
   * Applies a member snapshot (ids with their seats and host flags) and returns
   * one of the N_* results.
   */
  int onMembers(String[] ids, int[] rows, boolean[] hosts,
                String me, boolean hasSnapshot, long now) {
    // A null id is treated as empty, which disables clash checks and adoption.
    String self = me != null ? me : "";
    int out = N_NONE; int before = this.seat;
    HashSet<String> currentSeatOccupants = new HashSet<>();
    
    for (int i = 0; i < ids.length; i++) {
      // ids, rows and hosts must be parallel arrays, and the ids must be non-null here; empty
      // seats and my own row are skipped.
      if (rows[i] <= 0 || ids[i].equals(self)) continue;
      String occupant = ids[i] + ":" + rows[i];
      currentSeatOccupants.add(occupant);
      // Only the first sighting is recorded, so later snapshots don't restart the clock.
      if (!seenAt.containsKey(occupant)) seenAt.put(occupant, now);
    }
    Iterator<String> old = seenAt.keySet().iterator();
    while (old.hasNext()) if (!currentSeatOccupants.contains(old.next())) old.remove();
    
    int seatNow = this.seat;
    if (seatNow <= 0 || self.length() == 0) {
      clashK = 0; clashId = null;
    } else {
      int other = -1;
      // Without a full snapshot, host rows never count as rivals.
      for (int j = 0; j < ids.length; j++) {
        if (!ids[j].equals(self) && rows[j] == seatNow
            && (hasSnapshot || !hosts[j])) { other = j; break; }
      }
      if (other < 0) {
        clashK = 0; clashId = null;
      } else if (hasSnapshot) {
        // I keep the seat only against a non-host who sat no earlier and whose id sorts after mine.
        boolean selfKeeps = false;
        if (!hosts[other] && !pend) {
          Long since = seenAt.get(ids[other] + ":" + seatNow);
          long stableSince = since != null ? since.longValue() : now;
          selfKeeps = stableSince >= at && self.compareTo(ids[other]) <= 0;
        }
        if (!selfKeeps) {
          clashK = 0; clashId = null;
          // Losing clears the seat and restarts the timer.
          this.seat = 0; pend = false; at = now;
          out = N_CLASH;
        }
      }
    }
    
    if (hasSnapshot && self.length() > 0) {
      int idx = find(ids, self);
      int sk = idx < 0 ? 0 : rows[idx];
      if (fresh && idx >= 0) {
        fresh = false;
        // On the first sighting of me on a seat with no prior local action, the seat is not
        // adopted yet: the timer starts and N_FRESH is reported, so adoption waits at least 3 s.
        if (sk > 0 && at == 0L) {
          at = now;
          if (out == N_NONE) out = N_FRESH;
          sk = 0;
        }
      }
      if (idx >= 0) {
        if (sk == seat) pend = false;
        // The grace period is 20 s while a sit is pending and 3 s otherwise. For example, after
        // sitting at 0 a seatless snapshot at 5000 keeps the seat, but one at 25000 drops it with
        // N_TAKEN.
        long grow = (pend && seat > 0) ? 20_000L : 3_000L;
        if (now - at > grow && sk != seat) {
          if (seat > 0 && sk == 0 && out == N_NONE) out = N_TAKEN;
          seat = sk; pend = false; at = now;
        }
      }
    }
    // N_ADOPT is reported only when no other result applies; a lost clash also changes the seat
    // but reports N_CLASH.
    if (out == N_NONE && seat != before) out = N_ADOPT;
    return out;
  }
}
