/*
 * Holds an immutable snapshot of the team's people, orgs, chats, expenses, calendar, tasks,
 * notifications and connections, keyed by row id, plus who "me" is and a sync cursor. The query
 * helpers read these maps and return filtered, sorted views, mostly relative to meId. merge()
 * threads a working copy through each table of a sync response and returns the new state together
 * with the arrivals that should alert. The with/mark methods return adjusted copies for local
 * actions. toJson writes every table, and fromJson rebuilds the tables by replaying them through
 * merge, then restores messages, notifications, cursor and lastSync directly.
 */
package app.helm.team

/**
 * Local mirror of the server's team data, kept between syncs and saved with
 * [Companion.toJson] / [Companion.fromJson]. Everything is copied out of JObjs into
 * owned data classes. Messages hold the text returned by the `open` function given
 * to merge().
 */

data class TeamState(
    val meId: Long = 0,
    val me: Person? = null,
    val cursor: Long = 0,
    val people: Map<Long, Person> = emptyMap(),
    val orgs: Map<Long, Org> = emptyMap(),
    val members: Map<Long, Member> = emptyMap(),
    val projects: Map<Long, Project> = emptyMap(),
    val depts: Map<Long, Dept> = emptyMap(),
    val deptMembers: Map<Long, DeptMember> = emptyMap(),
    val convs: Map<Long, Conv> = emptyMap(),
    val convMembers: Map<Long, ConvMember> = emptyMap(),
    /** Messages per conversation, oldest first. */
    val messages: Map<Long, List<Msg>> = emptyMap(),
    val expenses: Map<Long, Expense> = emptyMap(),
    val events: Map<Long, Event> = emptyMap(),
    val attendees: Map<Long, Attendee> = emptyMap(),
    val tasks: Map<Long, TeamTask> = emptyMap(),
    val notifs: Map<Long, Notif> = emptyMap(),
    val connections: Map<Long, Connection> = emptyMap(),
    /** Which org the app is currently looking at. */
    val selectedOrgId: Long = 0,
    /** Ids of people whose public key changed. */
    val keyAlerts: Set<Long> = emptySet(),
    val lastSync: Long = 0,
) {
    // ---- identity & lookups ----

    fun person(id: Long): Person? = if (id == meId) me else people[id]
    /**
     * Unknown ids fall back to "Someone". An id equal to meId resolves to me rather than to the
     * people map.
     */
    fun name(id: Long): String = person(id)?.name ?: "Someone"
    fun first(id: Long): String = person(id)?.first ?: "Someone"

    // ---- orgs & membership ----

    val activeOrgs: List<Org> get() = orgs.values.filter { it.myStatus == "active" && !it.deleted }.sortedBy { it.id }
    val orgInvites: List<Org> get() = orgs.values.filter { it.myStatus == "invited" && !it.deleted }
    /**
     * The selected org is used only while it is still active and not deleted. Otherwise this falls
     * back to the lowest-id active org, or null if there is none. Example: selectedOrgId 5 is
     * deleted and active orgs are 3 and 8, so org 3 is returned.
     */
    val org: Org? get() = orgs[selectedOrgId]?.takeIf { it.myStatus == "active" && !it.deleted } ?: activeOrgs.firstOrNull()

    /**
     * Only active members are listed. They are sorted first by roleRank, then by lowercase name,
     * so an owner named Zed comes before a member named Amy. Unknown roles rank 9 and sort last.
     */
    fun membersOf(orgId: Long): List<Member> = members.values.filter { it.orgId == orgId && it.status == "active" }.sortedWith(compareBy({ roleRank(it.role) }, { name(it.userId).lowercase() }))
    fun invitedIn(orgId: Long): List<Member> = members.values.filter { it.orgId == orgId && it.status == "invited" }
    /**
     * Only an active membership counts, so an invited or removed row for me gives neither admin
     * nor approval rights.
     */
    fun myMember(orgId: Long): Member? = members.values.firstOrNull { it.orgId == orgId && it.userId == meId && it.status == "active" }
    /**
     * With no active membership the left side is null, which is not in the set, so the result is
     * false.
     */
    fun isAdmin(orgId: Long): Boolean = myMember(orgId)?.role in setOf("owner", "coowner")
    /**
     * Only the owner role approves without the flag. A coowner or any other role needs canApprove
     * set on its own membership row.
     */
    fun canApprove(orgId: Long): Boolean { val m = myMember(orgId) ?: return false; return m.role == "owner" || m.canApprove }  // owner + delegated gate

    // ---- projects & departments ----

    fun projectsOf(orgId: Long): List<Project> = projects.values.filter { it.orgId == orgId && !it.deleted }.sortedBy { it.id }
    fun deptsOf(projectId: Long): List<Dept> = depts.values.filter { it.projectId == projectId && !it.deleted }.sortedBy { it.id }
    /**
     * Heads come first because !isHead is false for them and false sorts before true. Within each
     * group, members are ordered by lowercase name.
     */
    fun deptMembersOf(deptId: Long): List<DeptMember> = deptMembers.values.filter { it.deptId == deptId && !it.deleted }.sortedWith(compareBy({ !it.isHead }, { name(it.userId).lowercase() }))
    /**
     * Memberships pointing at a department missing from depts are dropped, and so are departments
     * marked deleted. The result keeps membership order and is not sorted.
     */
    fun deptsOfUser(orgId: Long, userId: Long): List<Dept> =
        deptMembers.values.filter { it.orgId == orgId && it.userId == userId && !it.deleted }
            .mapNotNull { depts[it.deptId] }.filter { !it.deleted }

    // ---- personal assistant delegation ----

    fun paFor(userId: Long): Long =
        members.values.firstOrNull { it.userId == userId && it.role == "pa" && it.status == "active" }?.paFor ?: 0
    fun myPas(): List<Long> =
        members.values.filter { it.paFor == meId && it.role == "pa" && it.status == "active" }.map { it.userId }.distinct()
    /** Whose calendars I can manage: mine, the person I am PA for, and my own PAs. */
    fun calendarsICanManage(): List<Long> =
        (listOf(meId) + listOfNotNull(paFor(meId).takeIf { it > 0 }) + myPas()).distinct()

    // ---- conversations ----

    fun visibleConvs(): List<Conv> =
        convs.values.filter { !it.deleted && !it.left }
            .sortedByDescending { lastMessage(it.id)?.created ?: it.created }
    /**
     * Deleted membership rows are excluded, and distinct collapses a user who has more than one
     * row in the same conversation.
     */
    fun convMembersOf(convId: Long): List<Long> = convMembers.values.filter { it.convId == convId && !it.deleted }.map { it.userId }.distinct()
    /**
     * This relies on each message list being kept oldest first, as merge and fromJson sort it, so
     * the last element is the newest.
     */
    fun lastMessage(convId: Long): Msg? = messages[convId]?.lastOrNull()
    /**
     * A conversation that is not in convs counts as 0 unread, even if messages exist for it.
     */
    fun unread(convId: Long): Int {
        val c = convs[convId] ?: return 0
        // Only messages from others with ver above the conversation's readVer count, skipping any
        // still "sending". Example: readVer 10 and others' messages at ver 9, 11 and 12 give 2.
        return messages[convId]?.count { it.senderId != meId && it.ver > c.readVer && it.state != "sending" } ?: 0
    }
    /**
     * Deleted, left and muted conversations add nothing to the total.
     */
    val totalUnread: Int get() = visibleConvs().filter { !it.muted }.sumOf { unread(it.id) }

    /** DM → the other person's name; group → its title. */
    fun convTitle(c: Conv): String = when (c.kind) {
        "direct" -> name(convMembersOf(c.id).firstOrNull { it != meId } ?: 0)
        else -> c.title.ifBlank { "Group" }
    }

    fun directWith(userId: Long): Conv? =
        convs.values.firstOrNull { it.kind == "direct" && !it.deleted && convMembersOf(it.id).let { m -> userId in m && meId in m } }

    // ---- connections ----

    val connected: List<Long> get() = connections.values.filter { it.status == "accepted" }.map { it.other(meId) }.distinct().sortedBy { name(it).lowercase() }
    /**
     * Incoming means pending connections where mineOk(meId) is false. outgoingRequests below is
     * the same filter with mineOk true, so every pending connection lands in exactly one of the
     * two lists.
     */
    val incomingRequests: List<Connection> get() = connections.values.filter { it.status == "pending" && !it.mineOk(meId) }.sortedByDescending { it.created }
    val outgoingRequests: List<Connection> get() = connections.values.filter { it.status == "pending" && it.mineOk(meId) }.sortedByDescending { it.created }
    /**
     * The first connection with that user is returned whatever its status, so the caller must
     * check status itself.
     */
    fun connectionWith(userId: Long): Connection? = connections.values.firstOrNull { it.other(meId) == userId }

    /** Everyone reachable: colleagues in active orgs plus accepted connections, without me. */
    fun reachable(): List<Long> {
        // A set de-duplicates a colleague who shares several orgs with me or is also a connection.
        val ids = mutableSetOf<Long>()
        for (o in activeOrgs) for (m in membersOf(o.id)) ids.add(m.userId)
        ids.addAll(connected)
        ids.remove(meId)
        return ids.sortedBy { name(it).lowercase() }
    }

    // ---- expenses ----

    fun pendingApprovals(orgId: Long): List<Expense> {
        // Without approval rights this returns nothing. Otherwise it lists pending expenses in the
        // org, oldest first.
        if (!canApprove(orgId)) return emptyList()
        return expenses.values.filter { it.orgId == orgId && it.status == "pending" && it.userId != meId }.sortedBy { it.created }
    }
    /**
     * Per-org lists are joined in org id order, because activeOrgs is sorted by id.
     */
    fun allPendingApprovals(): List<Expense> = activeOrgs.flatMap { pendingApprovals(it.id) }

    // ---- tasks ----

    fun myTasks(): List<TeamTask> =
        tasks.values.filter { !it.deleted && it.assigneeId == meId }
            .sortedWith(compareBy({ it.done }, { if (it.done) -it.doneAt else it.dueAt.takeIf { d -> d > 0 } ?: Long.MAX_VALUE }))
    /**
     * This and myTasks use the same order: open tasks before done ones. Open tasks go by due time,
     * with dueAt 0 mapped to Long.MAX_VALUE so undated tasks come last. Done tasks go by negated
     * doneAt, so the newest finished come first. Example: open due 500, open undated, done at 300,
     * done at 100.
     */
    fun tasksISet(): List<TeamTask> =
        tasks.values.filter { !it.deleted && it.creatorId == meId && it.assigneeId != meId }
            .sortedWith(compareBy({ it.done }, { if (it.done) -it.doneAt else it.dueAt.takeIf { d -> d > 0 } ?: Long.MAX_VALUE }))

    // ---- calendar ----

    fun attendeesOf(eventId: Long): List<Attendee> = attendees.values.filter { it.eventId == eventId && it.status != "removed" }
    /** My reply status for [e]; the owner always counts as accepted. */
    fun myStatus(e: Event): String =
        if (e.ownerId != meId) attendees.values.firstOrNull { it.eventId == e.id && it.userId == meId }?.status ?: "none" else "accepted"
    /**
     * An event overlaps the window when it ends after from and starts before to, so an event
     * ending exactly at from is excluded. Example: with from 100 and to 200, an event from 50 to
     * 100 is dropped and one from 150 to 250 is kept. Cancelled events are always dropped.
     * Declined or removed ones are dropped unless includeDeclined is set, and the owner's own
     * events count as accepted.
     */
    fun eventsBetween(from: Long, to: Long, includeDeclined: Boolean = false): List<Event> =
        events.values.filter { !it.cancelled && it.endAt > from && it.startAt < to && (includeDeclined || myStatus(it) !in setOf("declined", "removed")) }
            .sortedBy { it.startAt }

    // ---- notifications ----

    /** Unseen notifications, newest first. */
    val unseenNotifs: List<Notif> get() = notifs.values.filter { !it.seen }.sortedByDescending { it.created }

    // ---- merging a sync ----

    /** Merge one sync response into a new state, upserting rows by id. Returns the
     *  arrivals that should raise alerts (not our own messages, not already-known
     *  notifications). Message bodies go through [open], except our own when the
     *  local text is still held; it is called on the state merged so far, which already
     *  holds the people (and their keys) of this sync. */
    fun merge(sync: JObj, open: TeamState.(Msg, String) -> Msg): Pair<TeamState, Arrivals> {
        // s is replaced step by step, so later steps such as opening messages see the people and
        // tables merged earlier. The receiver itself is never changed.
        var s = this
        val tips = mutableListOf<Notif>(); val rekeyed = mutableListOf<Long>()

        // A present "me" object replaces the whole profile. An absent one leaves it untouched.
        sync.obj("me")?.let { s = s.copy(me = person(it)) }
        // Each incoming person is compared with the row held before it. A key change is flagged
        // only when a non-empty key was already known, so a first key is never an alert.
        sync.objs("people").takeIf { it.isNotEmpty() }?.let { rows ->
            val next = HashMap(s.people)
            for (o in rows) {
                val p = person(o)
                val had = next[p.id]
                // Example: a held key "k1" followed by an incoming "k2" flags the id. A held empty
                // key followed by "k2" does not.
                if (had != null && had.pubkey.isNotEmpty() && had.pubkey != p.pubkey) rekeyed.add(p.id)
                next[p.id] = p
            }
            // Key alerts are unioned into the existing set and are not cleared by merge.
            s = s.copy(people = next, keyAlerts = s.keyAlerts + rekeyed)
        }

        // Every table is upserted by id. A row replaces the whole previous entry, and nothing is
        // removed, so deletions arrive as rows with deleted or status fields. An empty or missing
        // list leaves the map as it was.
        s = s.copy(
            orgs = upsert(s.orgs, sync.objs("orgs")) { o -> Org(o.long("id"), o.str("name"), o.str("kind","info"), o.long("owner_id"), o.str("currency","NZD"), o.bool("deleted"), o.str("my_status"), o.str("my_role"), o.long("my_member_id")) },
            members = upsert(s.members, sync.objs("org_members")) { o -> Member(o.long("id"), o.long("org_id"), o.long("user_id"), o.str("role","member"), o.str("title"), o.str("status","active"), o.bool("can_approve"), o.long("pa_for"), o.long("invited_by")) },
            projects = upsert(s.projects, sync.objs("projects")) { o -> Project(o.long("id"), o.long("org_id"), o.str("name"), o.bool("deleted")) },
            depts = upsert(s.depts, sync.objs("departments")) { o -> Dept(o.long("id"), o.long("org_id"), o.long("project_id"), o.str("name"), o.bool("deleted")) },
            deptMembers = upsert(s.deptMembers, sync.objs("dept_members")) { o -> DeptMember(o.long("id"), o.long("dept_id"), o.long("org_id"), o.long("user_id"), o.bool("is_head"), o.bool("deleted")) },
            convs = upsert(s.convs, sync.objs("conversations")) { o -> Conv(o.long("id"), o.str("kind"), o.str("title"), o.long("org_id"), o.str("ref_type"), o.long("ref_id"), o.long("created_by"), o.long("created"), o.bool("deleted"), o.bool("left_chat"), o.long("read_ver"), o.bool("muted"), o.long("joined")) },
            convMembers = upsert(s.convMembers, sync.objs("conv_members")) { o -> ConvMember(o.long("id"), o.long("conv_id"), o.long("user_id"), o.long("read_ver"), o.bool("deleted")) },
            expenses = upsert(s.expenses, sync.objs("expenses")) { o -> Expense(o.long("id"), o.long("org_id"), o.long("user_id"), o.long("project_id"), o.long("dept_id"), o.dbl("amount"), o.str("currency","NZD"), o.str("category"), o.str("merchant"), o.str("note"), o.long("spent_on"), o.str("status","pending"), o.long("decided_by"), o.long("decided_at"), o.str("reason"), o.long("created")) },
            events = upsert(s.events, sync.objs("events")) { o -> Event(o.long("id"), o.long("org_id"), o.long("owner_id"), o.long("creator_id"), o.str("title"), o.str("place"), o.str("notes"), o.long("start_at"), o.long("end_at"), o.bool("cancelled"), o.long("created")) },
            attendees = upsert(s.attendees, sync.objs("event_attendees")) { o -> Attendee(o.long("id"), o.long("event_id"), o.long("user_id"), o.str("status","invited")) },
            tasks = upsert(s.tasks, sync.objs("tasks")) { o -> TeamTask(o.long("id"), o.long("org_id"), o.long("creator_id"), o.long("assignee_id"), o.str("title"), o.str("notes"), o.long("due_at"), o.bool("done"), o.long("done_at"), o.bool("deleted"), o.long("created")) },
            connections = upsert(s.connections, sync.objs("connections")) { o -> Connection(o.long("id"), o.long("a_id"), o.long("b_id"), o.bool("ok_a"), o.bool("ok_b"), o.str("status","pending"), o.long("requested_by"), o.long("introduced_by"), o.str("note"), o.long("created")) },
        )

        // Notifications: rows not known before and not yet seen become alerts.
        sync.objs("notifications").takeIf { it.isNotEmpty() }?.let { rows ->
            val next = HashMap(s.notifs)
            for (o in rows) {
                val n = Notif(o.long("id"), o.str("kind"), o.str("title"), o.str("body"), o.str("ref_type"), o.long("ref_id"), o.long("actor_id"), o.long("created"), o.bool("seen"))
                // Only ids not held before and not already seen raise an alert. A re-sent known
                // notification updates the row silently.
                if (n.id !in next && !n.seen) tips.add(n)
                next[n.id] = n
            }
            // Keep at most the 300 newest notifications.
            val capped = if (next.size <= 300) next else next.values
                .sortedByDescending { it.created }
                .take(300)
                .associateBy { it.id }
            // After capping, notifications older than the 300 newest by created time are gone,
            // even if unseen.
            s = s.copy(notifs = capped)
        }

        // This collects only messages from other people, and only those actually taken into the
        // state.
        val arrived = mutableListOf<Msg>()
        sync.objs("messages").takeIf { it.isNotEmpty() }?.let { rows ->
            val all = HashMap(s.messages)
            for (o in rows) {
                val base = Msg(o.long("id"), o.long("conv_id"), o.long("sender_id"), o.str("client_id"), o.long("created"), o.long("ver"), o.bool("priority"), "")
                // The list is read from the working map, so a message earlier in the same batch
                // for the same conversation is already visible here.
                val list = all[base.convId].orEmpty()
                // Already have it confirmed → skip.
                if (list.any { it.id == base.id && it.state != "sending" && it.state != "failed" }) continue
                // Duplicates that were only pending or failed locally are not skipped, so a
                // confirmed echo can replace them.
                val msg = if (base.senderId == meId) {
                    // Our own echo: reuse the text we already hold locally, else open the body.
                    val text = list.firstOrNull { it.clientId == base.clientId && it.text.isNotEmpty() }?.text
                    // When no local copy with text exists, such as a message of mine with no local
                    // copy, the body is opened like anyone else's. open runs with the
                    // merged-so-far state as its receiver.
                    if (text == null) s.open(base, o.str("body")) else base.copy(text = text)
                } else s.open(base, o.str("body"))
                // This drops any older copy with the same id and my optimistic copy with the same
                // client id, so the confirmed message replaces the pending bubble instead of
                // adding a second one.
                val next = list.filterNot { it.id == base.id || (it.senderId == meId && it.clientId == base.clientId) } + msg
                // Keep the newest 2000 messages per conversation.
                all[base.convId] = next.sortedWith(compareBy({ it.created }, { it.ver }, { it.id })).takeLast(2000)
                // My own echoes never count as arrivals, and skipped duplicates never reach this
                // line.
                if (msg.senderId != meId) arrived.add(msg)
            }
            // Conversations without rows in this sync keep their message lists as they were.
            s = s.copy(messages = all)
        }

        // The cursor never moves backwards.
        s = s.copy(
            cursor = maxOf(s.cursor, sync.long("cursor")),
            lastSync = System.currentTimeMillis(),
        )

        // The arrivals carry the others' new messages, the new unseen notifications, and the ids
        // whose key changed in this sync.
        return s to Arrivals(arrived, tips, rekeyed)
    }

    /** Optimistic insert, confirmed later by [merge]. */
    fun withPending(m: Msg): TeamState =
        copy(messages = messages + (m.convId to (messages[m.convId].orEmpty() + m)))

    /** Sets the state of my pending message with [clientId] in place (same client id),
     *  so no duplicate bubble appears. */
    fun markPending(convId: Long, clientId: String, state: String): TeamState {
        // Only my own messages that are still "sending" or "failed" change state. Confirmed
        // messages with the same client id are left alone.
        val list = messages[convId].orEmpty().map {
            if (it.clientId == clientId && it.senderId == meId && (it.state == "sending" || it.state == "failed")) it.copy(state = state) else it
        }
        // For a conversation with no messages this stores an empty list under its id.
        return copy(messages = messages + (convId to list))
    }

    fun markRead(convId: Long, ver: Long): TeamState {
        val c = convs[convId] ?: return this
        // The read marker only moves forward. With readVer 10, a call with ver 8 or 10 returns the
        // same state unchanged.
        if (ver <= c.readVer) return this
        return copy(convs = convs + (convId to c.copy(readVer = ver)))
    }

    /** Marks every notification with an id up to [upTo] as seen. */
    fun markNotifsSeen(upTo: Long): TeamState =
        copy(notifs = notifs.mapValues { (k, v) -> if (k <= upTo) v.copy(seen = true) else v })

    companion object {
        // Rank is the position in the list, from 0 for owner to 5 for member. Any other role gets
        // 9, after all known roles.
        fun roleRank(r: String): Int = listOf("owner", "coowner", "head", "pa", "advisor", "member").indexOf(r).let { if (it < 0) 9 else it }
        // Unknown roles are shown as their raw string.
        fun roleLabel(r: String): String = mapOf("owner" to "Owner", "coowner" to "Co-owner", "head" to "Head", "pa" to "Personal assistant", "advisor" to "Advisor", "member" to "Member")[r] ?: r

        // This reads the same keys that personMap writes, so saved people round-trip through
        // merge.
        fun person(o: JObj) = Person(o.long("id"), o.str("helm_id"), o.str("name"), o.str("headline"), o.str("company"), o.str("city"), o.str("bio"), o.str("kind","founder"), o.str("pubkey"), o.long("key_ver"))
        private fun <T> upsert(old: Map<Long, T>, rows: List<JObj>, make: (JObj) -> T): Map<Long, T> {
            // With no rows, the same map instance is returned and nothing is copied.
            if (rows.isEmpty()) return old
            val next = HashMap(old)
            // A later row with the same id overwrites an earlier one from the same batch.
            for (o in rows) next[o.long("id")] = make(o)
            return next
        }

        // ---- persistence ----

        fun toJson(s: TeamState): String = Json.write(mapOf(
            "v" to 1, "meId" to s.meId, "me" to s.me?.let { personMap(it) }, "cursor" to s.cursor,
            "selectedOrgId" to s.selectedOrgId, "keyAlerts" to s.keyAlerts.toList(), "lastSync" to s.lastSync,
            "people" to s.people.values.map { personMap(it) },
            "orgs" to s.orgs.values.map { mapOf("id" to it.id,"name" to it.name,"kind" to it.kind,"owner_id" to it.ownerId,"currency" to it.currency,"deleted" to it.deleted,"my_status" to it.myStatus,"my_role" to it.myRole,"my_member_id" to it.myMemberId) },
            "org_members" to s.members.values.map { mapOf("id" to it.id,"org_id" to it.orgId,"user_id" to it.userId,"role" to it.role,"title" to it.title,"status" to it.status,"can_approve" to it.canApprove,"pa_for" to it.paFor,"invited_by" to it.invitedBy) },
            "projects" to s.projects.values.map { mapOf("id" to it.id,"org_id" to it.orgId,"name" to it.name,"deleted" to it.deleted) },
            "departments" to s.depts.values.map { mapOf("id" to it.id,"org_id" to it.orgId,"project_id" to it.projectId,"name" to it.name,"deleted" to it.deleted) },
            "dept_members" to s.deptMembers.values.map { mapOf("id" to it.id,"dept_id" to it.deptId,"org_id" to it.orgId,"user_id" to it.userId,"is_head" to it.isHead,"deleted" to it.deleted) },
            "conversations" to s.convs.values.map { mapOf("id" to it.id,"kind" to it.kind,"title" to it.title,"org_id" to it.orgId,"ref_type" to it.refType,"ref_id" to it.refId,"created_by" to it.createdBy,"created" to it.created,"deleted" to it.deleted,"left_chat" to it.left,"read_ver" to it.readVer,"muted" to it.muted,"joined" to it.joined) },
            "conv_members" to s.convMembers.values.map { mapOf("id" to it.id,"conv_id" to it.convId,"user_id" to it.userId,"read_ver" to it.readVer,"deleted" to it.deleted) },
            "msgs" to s.messages.values.flatten().map { mapOf("id" to it.id,"c" to it.convId,"s" to it.senderId,"k" to it.clientId,"t" to it.created,"v" to it.ver,"p" to it.priority,"x" to it.text,"st" to it.state) },
            "expenses" to s.expenses.values.map { mapOf("id" to it.id,"org_id" to it.orgId,"user_id" to it.userId,"project_id" to it.projectId,"dept_id" to it.deptId,"amount" to it.amount,"currency" to it.currency,"category" to it.category,"merchant" to it.merchant,"note" to it.note,"spent_on" to it.spentOn,"status" to it.status,"decided_by" to it.decidedBy,"decided_at" to it.decidedAt,"reason" to it.reason,"created" to it.created) },
            "events" to s.events.values.map { mapOf("id" to it.id,"org_id" to it.orgId,"owner_id" to it.ownerId,"creator_id" to it.creatorId,"title" to it.title,"place" to it.place,"notes" to it.notes,"start_at" to it.startAt,"end_at" to it.endAt,"cancelled" to it.cancelled,"created" to it.created) },
            "event_attendees" to s.attendees.values.map { mapOf("id" to it.id,"event_id" to it.eventId,"user_id" to it.userId,"status" to it.status) },
            "tasks" to s.tasks.values.map { mapOf("id" to it.id,"org_id" to it.orgId,"creator_id" to it.creatorId,"assignee_id" to it.assigneeId,"title" to it.title,"notes" to it.notes,"due_at" to it.dueAt,"done" to it.done,"done_at" to it.doneAt,"deleted" to it.deleted,"created" to it.created) },
            "notifications" to s.notifs.values.map { mapOf("id" to it.id,"kind" to it.kind,"title" to it.title,"body" to it.body,"ref_type" to it.refType,"ref_id" to it.refId,"actor_id" to it.actorId,"created" to it.created,"seen" to it.seen) },
            "connections" to s.connections.values.map { mapOf("id" to it.id,"a_id" to it.aId,"b_id" to it.bId,"ok_a" to it.okA,"ok_b" to it.okB,"status" to it.status,"requested_by" to it.requestedBy,"introduced_by" to it.introducedBy,"note" to it.note,"created" to it.created) },
        ))

        // These keys must match person(JObj). Messages, by contrast, are saved under short keys
        // that only fromJson reads back.
        private fun personMap(p: Person) = mapOf("id" to p.id,"helm_id" to p.helmId,"name" to p.name,"headline" to p.headline,"company" to p.company,"city" to p.city,"bio" to p.bio,"kind" to p.kind,"pubkey" to p.pubkey,"key_ver" to p.keyVer)

        fun fromJson(text: String): TeamState {
            // The saved top-level keys mirror a sync response, which is what lets merge rebuild
            // the tables.
            val o = Json.obj(text)
            // Everything except messages, me and notifications is rebuilt through merge().
            val base = TeamState(
                meId = o.long("meId"),
                me = o.obj("me")?.let { person(it) },
                selectedOrgId = o.long("selectedOrgId"),
                keyAlerts = o.longs("keyAlerts").toSet(),
                lastSync = o.long("lastSync"),
            ).copy(cursor = 0)
            val withoutMsgs = o.map.filterKeys { it != "msgs" && it != "me" && it != "notifications" }
            // Messages are handled separately, so the identity opener is never used for real
            // bodies. Arrivals are discarded. Because people start empty, no key alerts are raised
            // on reload.
            val (merged, _) = base.merge(JObj(withoutMsgs)) { m, _ -> m }
            // Each conversation's list is sorted by created, ver and id, the same order merge
            // keeps, so lastMessage stays correct.
            val msgs = o.objs("msgs").map { Msg(it.long("id"), it.long("c"), it.long("s"), it.str("k"), it.long("t"), it.long("v"), it.bool("p"), it.str("x"), it.str("st","ok")) }
                // A message saved while still sending did not go out; mark it failed.
                .map { if (it.state == "sending") it.copy(state = "failed") else it }
                .groupBy { it.convId }.mapValues { (_, v) -> v.sortedWith(compareBy({ it.created }, { it.ver }, { it.id })) }
            val notifs = o.objs("notifications").map { Notif(it.long("id"), it.str("kind"), it.str("title"), it.str("body"), it.str("ref_type"), it.long("ref_id"), it.long("actor_id"), it.long("created"), it.bool("seen")) }.associateBy { it.id }
            // merge stamped lastSync with the current time, so the saved lastSync and cursor are
            // put back here.
            return merged.copy(cursor = o.long("cursor"), messages = msgs, notifs = notifs, lastSync = o.long("lastSync"))
        }
    }
}
