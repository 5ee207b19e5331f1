package app.helm.team

import java.util.UUID

/**
 * The Team client core: session, registration, the incremental sync loop, chat send,
 * and the safety-code surface.
 */
class TeamClient(
    serverUrl: String,
    private var identity: E2E.Identity? = null,
    initial: TeamState = TeamState(),
    token: String? = null,
) {
    val api = Api(serverUrl, token)
    @Volatile
    var state: TeamState = initial
        private set
    var onChange: ((TeamState) -> Unit)? = null

    val signedIn: Boolean get() = api.token != null && state.meId > 0 && identity != null
    fun identityOrNull() = identity
    fun token(): String? = api.token

    @Synchronized
    private fun set(s: TeamState) { state = s; onChange?.invoke(s) }

    @Synchronized
    fun update(f: (TeamState) -> TeamState) = set(f(state))

    /** Register creates the identity here; only its public key is sent to the server. */
    fun register(
        name: String,
        password: String,
        company: String = "",
        headline: String = "",
        kind: String = "founder",
        city: String = "",
    ): NewAccount {
        val idy = E2E.newIdentity()
        val resp = api.call(
            "register", mapOf(
                "name" to name,
                "password" to password,
                "company" to company,
                "headline" to headline,
                "kind" to kind,
                "city" to city,
                "pubkey" to idy.publicString(),
            )
        )
        // The identity and token are stored only after the call returns, so a failed registration
        // leaves the client unchanged.
        identity = idy
        api.token = resp.str("token")
        val me = TeamState.person(resp.obj("me")!!)
        set(TeamState(me.id, me))
        return NewAccount(me.helmId, resp.str("recovery_code"))
    }

    data class NewAccount(val helmId: String, val recoveryCode: String)

    fun login(helmId: String, password: String) {
        /**
         * An existing identity is reused, so its public key is sent again instead of replacing it
         * with a new one.
         */
        val idy = identity ?: E2E.newIdentity()
        val resp = api.call(
            "login", mapOf(
                "helm_id" to helmId,
                "password" to password,
                "pubkey" to idy.publicString(),
            )
        )
        identity = idy
        api.token = resp.str("token")
        val me = TeamState.person(resp.obj("me")!!)
        set(TeamState(me.id, me))
    }

    fun recover(helmId: String, recoveryCode: String, newPassword: String): String {
        val idy = identity ?: E2E.newIdentity()
        val resp = api.call(
            "recover", mapOf(
                "helm_id" to helmId, "recovery_code" to recoveryCode,
                "password" to newPassword, "pubkey" to idy.publicString(),
            )
        )
        identity = idy
        api.token = resp.str("token")
        val me = TeamState.person(resp.obj("me")!!)
        set(TeamState(me.id, me))
        return resp.str("recovery_code")  // the new recovery code
    }

    fun signOut() {
        // Logout failures are ignored so local sign-out always completes.
        runCatching { api.call("logout") }
        api.token = null
        identity = null
        set(TeamState())
    }

    /**
     * Drain incremental syncs until `more` is false. Encrypted messages are decrypted
     * here (`open`) while merging into the state.
     */
    fun sync(): Arrivals {
        val messages = ArrayList<Msg>()
        val notifs = ArrayList<Notif>()
        val keyChanged = ArrayList<Long>()
        // Each round sends the current cursor, which the merge below advances; at most 8 rounds
        // run, and if the server still reports more, the arrivals gathered so far are returned and
        // the next call resumes from the cursor.
        repeat(8) {  // bounded catch-up
            val resp = api.call("sync", mapOf("since" to state.cursor))
            // Merge and set happen under the same lock as update, so a concurrent send or markRead
            // cannot be overwritten by a merge computed from an older state.
            val arrivals = synchronized(this) {
                val (next, got) = state.merge(resp) { shell: Msg, body: String ->
                    open(shell, body, this)
                }
                set(next)
                got
            }
            messages += arrivals.messages
            notifs += arrivals.notifs
            keyChanged += arrivals.keyChanged
            if (!resp.bool("more")) return Arrivals(messages, notifs, keyChanged)
        }
        return Arrivals(messages, notifs, keyChanged)
    }

    private fun keysOf(userId: Long, from: TeamState = state): E2E.PublicKeys? =
        from.person(userId)?.pubkey?.let { E2E.parsePublic(it) }

    /** [merged] is the state the sync is being merged into, so a sender first seen in it is known. */
    private fun open(shell: Msg, body: String, merged: TeamState): Msg {
        // Without an identity nothing can be opened, so the message is kept as locked rather than
        // dropped.
        val idy = identity ?: return shell.copy(state = "locked")
        return when (val opened = E2E.open(body, state.meId, idy, shell.senderId, keysOf(shell.senderId, merged))) {
            is E2E.Opened.Ok -> {
                // A plaintext that is not a JSON object with a "t" string yields an empty text but
                // the message is still marked ok.
                val text = runCatching {
                    Json.obj(String(opened.plaintext, Charsets.UTF_8)).str("t")
                }.getOrDefault("")
                shell.copy(text = text, state = "ok")
            }
            E2E.Opened.NotForMe -> shell.copy(state = "locked")
            E2E.Opened.Tampered -> shell.copy(state = "tampered")
        }
    }

    /**
     * Optimistic send keyed by a client id: the pending message is added once and is
     * replaced by the confirmed one, or marked failed if the call throws.
     */
    fun send(convId: Long, text: String, priority: Boolean = false, clientId: String = UUID.randomUUID().toString()): Msg {
        val idy = identity ?: throw ApiError("auth", "Please sign in again")
        val clean = text.trim()
        require(clean.isNotEmpty())
        val pending = Msg(
            id = -System.nanoTime(),  // local-only negative id until the server confirms
            convId = convId,
            senderId = state.meId,
            clientId = clientId,
            created = System.currentTimeMillis(),
            ver = Long.MAX_VALUE,
            priority = priority,
            text = clean,
            state = "sending",
        )
        // Adding the pending message only when its client id is absent keeps a retry of a failed
        // message from showing a second copy.
        if (state.messages[convId]?.any { it.clientId == clientId } != true) {
            update { it.withPending(pending) }
        }
        // Encrypt to every member's published key plus our own.
        val peers = (state.convMembersOf(convId) + state.meId).distinct().mapNotNull { uid ->
            val keys = if (uid == state.meId) E2E.PublicKeys(idy.encPub, idy.sigPub) else keysOf(uid)
            keys?.let { uid to it }
        }.toMap()
        val envelope = E2E.seal(
            Json.write(mapOf("t" to clean)).toByteArray(Charsets.UTF_8),
            state.meId, idy, peers,
        )
        return try {
            val resp = api.call(
                "chat_send",
                mapOf(
                    "conv_id" to convId,
                    "client_id" to clientId,
                    "body" to envelope,
                    "priority" to priority,
                ),
            )
            val confirmed = pending.copy(id = resp.long("id"), created = resp.long("created"), ver = resp.long("ver"), state = "ok")
            update { s ->
                val replaced = s.messages[convId].orEmpty()
                    .filterNot { it.clientId == clientId && it.senderId == s.meId } + confirmed
                // Pending and failed messages sort after delivered ones, then by version; a
                // pending message carries Long.MAX_VALUE, so it stays last until it is confirmed.
                val sorted = replaced.sortedWith(compareBy({ it.state == "sending" || it.state == "failed" }, { it.ver }))
                // Marking read at the confirmed version keeps our own message from counting as
                // unread.
                s.copy(messages = s.messages + (convId to sorted)).markRead(convId, confirmed.ver)
            }
            confirmed
        } catch (e: Exception) {
            // The failure is recorded in state before rethrowing, so the caller still sees the
            // error and retryFailed can find the message later.
            update { it.markPending(convId, clientId, "failed") }
            throw e
        }
    }

    fun retryFailed() {
        state.messages.values.flatten()
            .filter { it.state == "failed" && it.senderId == state.meId }
            .forEach { f -> runCatching { send(f.convId, f.text, f.priority, f.clientId) } }
    }

    /** Mark read to the newest delivered version and tell the server. */
    fun markRead(convId: Long) {
        // Only delivered messages count; sending and failed ones are excluded because their
        // version is not a server version.
        val ver = state.messages[convId]?.lastOrNull { it.state == "ok" || it.state == "locked" || it.state == "tampered" }?.ver ?: return
        val readVer = state.convs[convId]?.readVer ?: return
        // Nothing is sent unless the read mark moves forward, and a pending message's
        // Long.MAX_VALUE version is never sent as a read mark.
        if (ver <= readVer || ver == Long.MAX_VALUE) return
        update { it.markRead(convId, ver) }
        // The local mark is set first; a failed server call is ignored, so the local read mark can
        // run ahead of the server's.
        runCatching { api.call("chat_read", mapOf("conv_id" to convId, "read_ver" to ver)) }
    }

    /** Open (or create) the DM with a user and return its conversation id. */
    fun directChat(userId: Long): Long {
        state.directWith(userId)?.let { return it.id }
        val id = api.call("chat_direct", mapOf("user_id" to userId)).long("conv_id")
        sync()  // pull the new conversation
        return id
    }

    // Server actions: call, then sync; a failing sync is ignored.
    fun act(action: String, args: Map<String, Any?> = emptyMap()): JObj {
        val resp = api.call(action, args)
        runCatching { sync() }
        return resp
    }

    /** The safety code for a peer, or null when either public key is missing. */
    fun safetyCode(userId: Long): String? {
        val me = state.me?.pubkey ?: return null
        // An empty published key is treated like a missing one.
        val them = state.person(userId)?.pubkey?.takeIf { it.isNotEmpty() } ?: return null
        return E2E.safetyCode(me, them)
    }
}
