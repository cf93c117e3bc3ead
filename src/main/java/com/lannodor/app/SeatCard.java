/*
 * Resolves a user record for a request sequence number and reports it through JAct.done, trying a
 * shared five-minute cache first, then fetching each candidate code in turn, then searching by uid
 * and by name. A Job holds the cursor state, and it alone makes the request chain advance. Hit and
 * Full are callbacks for the search branch, and each of them either calls job.next() again or
 * finishes the job. At most one request is in flight per job at a time, so the steps always run in
 * sequence.
 */
package com.lannodor.app;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Resolves a user card from an ordered candidate list whose fallback is the raw uid/name.
final class SeatCard {
    /**
     * 5 * 60 * 1000 = 300000 ms, so a cached entry counts as fresh for five minutes after it was
     * stored.
     */
    static final long KEEP_MS = 5 * 60 * 1000;
    /**
     * Each value is {user JSONObject, pub code, Long store time}. All access is synchronized on
     * the map itself, because callbacks can call keep while another job calls cached.
     */
    private static final HashMap<String, Object[]> CACHE = new HashMap<>();

    private SeatCard() {}

    static final class Job implements Api.Callback {
        final int seq;
        final String[] codes;
        final String[] queries;
        final boolean self;
        final String mid;
        final String nm;
        /**
         * step is the index of the next code to fetch. It is advanced before the request is sent,
         * so done() reads the code it just fetched at step - 1.
         */
        int step = 0;
        int queryIndex = 0;
        boolean searching = false;
        Job(int seq, JSONObject args) {
            this.seq = seq;
            this.self = args.optBoolean("self", false);
            this.mid = args.optString("mid", "");
            this.nm = args.optString("nm", "").trim().toLowerCase();
            JSONArray cands = args.optJSONArray("cands");
            int count = cands == null ? 0 : cands.length();
            codes = new String[count];
            for (int index = 0; index < count; index++) {
                codes[index] = cands.optString(index, "");
            }
            // The search terms are the uid first and the display name second. Empty entries are
            // skipped when the terms are used.
            queries = new String[] {
                mid, args.optString("name", "")
            };
        }

        boolean same(JSONObject candidate) {
            if (candidate == null) {
                return false;
            }
            // When the lookup is for the caller's own card, or no uid or name was given, any
            // non-null record is accepted. Otherwise a uid, when present, must match exactly, and
            // the name is compared only when there is no uid, after trimming and lowercasing.
            if (!self && (mid.length() != 0 || nm.length() != 0)) {
                return mid.length() > 0
                    ? mid.equals(candidate.optString("uid", ""))
                    : nm.equals(candidate.optString("name", "").trim().toLowerCase());
            }
            return true;
        }

        void cached() {
            synchronized (CACHE) {
                for (String code : codes) {
                    Object[] entry = code.length() > 0 ? CACHE.get(code) : null;
                    // An entry is used only if it is still fresh and still passes same(), so one
                    // entry shared by several codes can't answer for a different user.
                    if (entry != null && System.currentTimeMillis() - (Long) entry[2] < KEEP_MS
                        && same((JSONObject) entry[0])) {
                        answer((JSONObject) entry[0], (String) entry[1]);
                        return;
                    }
                }
            }
            next();
        }

        /**
         * Fetching by code has priority over searching. A job for the caller's own card never
         * searches and ends with a null user once the codes run out.
         */
        void next() {
            while (step < codes.length) {
                String code = codes[step++];
                if (code.length() != 0) {
                    Api.get("/api/users/" + Api.enc(code), 0, this);
                    return;
                }
            }
            if (self) {
                answer(null, "");
                return;
            }
            while (queryIndex < queries.length) {
                String query = queries[queryIndex++];
                if (query != null && query.length() != 0) {
                    searching = true;
                    Api.get("/api/users/search?q=" + Api.enc(query), 0, new Hit(this));
                    return;
                }
            }
            answer(null, "");
        }

        @Override
        public void done(Api.Result result) {
            JSONObject user = result.ok && result.json != null
                ? result.json.optJSONObject("user") : null;
            if (same(user)) {
                // The code that produced the match becomes pub, and the record is cached under
                // every candidate code.
                keep(user, codes[step - 1]);
                answer(user, codes[step - 1]);
                return;
            }
            next();
        }

        /**
         * One entry array is shared by all keys, so each key carries the same timestamp and
         * expires at the same moment.
         */
        void keep(JSONObject user, String pub) {
            synchronized (CACHE) {
                Object[] entry = new Object[] { user, pub, System.currentTimeMillis() };
                for (String code : codes) {
                    if (code.length() > 0) {
                        CACHE.put(code, entry);
                    }
                }
                CACHE.put(pub, entry);
            }
        }

        /**
         * Success is reported only when the user is non-null. If building the payload throws, the
         * failure path still calls JAct.done, so the request sequence always gets an answer.
         */
        void answer(JSONObject user, String pub) {
            try {
                JAct.done(seq, user != null, new JSONObject()
                    .put("user", user == null ? JSONObject.NULL : user)
                    .put("pub", pub));
            } catch (Exception ignored) {
                JAct.done(seq, false, null);
            }
        }
    }

    static final class Hit implements Api.Callback {
        final Job job;
        Hit(Job job) {
            this.job = job;
        }

        @Override
        public void done(Api.Result result) {
            JSONArray users = result.ok && result.json != null ? result.json.optJSONArray("users") : null;
            JSONObject found = null;
            for (int index = 0; users != null && index < users.length(); index++) {
                JSONObject candidate = users.optJSONObject(index);
                if (job.same(candidate)) {
                    found = candidate;
                    break;
                }
            }
            // When no hit matches, or the matching hit has no "by" code, the job moves on to the
            // next search term.
            if (found == null || found.optString("by", "").length() == 0) {
                job.next();
                return;
            }
            // Fetch the full user record by the matched hit's "by" code.
            Api.get("/api/users/" + Api.enc(found.optString("by")), 0, new Full(job, found));
        }
    }

    static final class Full implements Api.Callback {
        final Job job;
        final JSONObject hit;
        Full(Job job, JSONObject hit) {
            this.job = job;
            this.hit = hit;
        }

        @Override
        public void done(Api.Result result) {
            JSONObject user = result.ok && result.json != null ? result.json.optJSONObject("user") : null;
            // If the full fetch fails, the search hit itself is cached and returned, still under
            // the hit's "by" code.
            if (user == null) {
                user = hit;
            }
            String pub = hit.optString("by");
            job.keep(user, pub);
            job.answer(user, pub);
        }
    }

    static void find(int seq, JSONObject args) {
        new Job(seq, args).cached();
    }
}
