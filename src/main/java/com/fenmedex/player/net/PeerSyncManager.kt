/*
 * Finds other instances on the local network and relays opaque beacon JSON among those that share
 * a group id, over one UDP multicast socket. start() sets the ids and callbacks, acquires the
 * Wi-Fi multicast lock and joins the group, then runs two daemon threads: the tx thread sends a
 * hello every few seconds and drops silent peers, and the rx thread parses incoming packets,
 * records peers and hands beacons to the caller. Both threads and sendBeacon share the socket, the
 * ids and the peers map. stop() clears that state, and calling start() again restarts with fresh
 * state.
 */
package com.fenmedex.player.net

import android.content.Context
import android.net.wifi.WifiManager
import android.os.SystemClock
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * Peer-to-peer sync beacon transport.
 *
 * Peers on the local network find each other over UDP multicast on the
 * `239.7.7.7:45654` group. Each peer announces itself with periodic hellos
 * tagged with its group id, and beacon JSON pushed via [sendBeacon] is relayed
 * to every other peer in the same group. The transport is dumb: it moves opaque
 * beacon JSON.
 *
 * Started with [start] and torn down with [stop]; if the multicast socket
 * cannot be set up, [start] logs the failure and stays inactive.
 */
class PeerSyncManager(private val context: Context) {

    /**
     * Kept non-reference-counted, so the single release() in stop() frees it no matter how often
     * start() ran.
     */
    private var lock: WifiManager.MulticastLock? = null
    private var socket: MulticastSocket? = null
    private var txThread: Thread? = null
    private var rxThread: Thread? = null

    /**
     * Volatile because the rx and tx threads poll it while start() and stop() write it from the
     * caller's thread.
     */
    @Volatile private var running = false

    /**
     * Stamped as "g" on every outgoing packet, and compared against "g" on every incoming one, so
     * groups on the same multicast address stay apart.
     */
    private var groupId: String = ""
    private var selfId: String = ""
    private var onPresence: ((List<String>) -> Unit)? = null
    private var onBeacon: ((String) -> Unit)? = null

    /** peer id → last-seen elapsedRealtime. */
    private val peers = ConcurrentHashMap<String, Long>()
    /** Last emitted peer set — presence callbacks fire on transitions only. */
    @Volatile private var lastPresenceKey: String = ""

    @Synchronized
    fun start(
        groupId: String,
        selfId: String,
        onPresence: (List<String>) -> Unit,
        onBeacon: (String) -> Unit,
    ) {
        // Restarting first tears down the old socket, lock and threads, so two transports never
        // run at once on one instance.
        if (running) stop()
        this.groupId = groupId
        this.selfId = selfId
        this.onPresence = onPresence
        this.onBeacon = onBeacon

        try {
            // Android Wi-Fi drops multicast packets unless a multicast lock is held, so the lock
            // is taken before the socket joins the group.
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val ml = wm.createMulticastLock("dd-peersync").apply {
                setReferenceCounted(false)
                acquire()
            }
            lock = ml

            val group = InetAddress.getByName(GROUP)
            val sock = MulticastSocket(PORT).apply {
                reuseAddress = true
                timeToLive = 1 // stay on the local subnet
                joinGroup(group)
            }
            socket = sock
            // Set before either thread starts, because both loops exit at once if they see running
            // as false.
            running = true

            rxThread = Thread({ receiveLoop() }, "dd-peersync-rx").apply {
                isDaemon = true
                start()
            }
            txThread = Thread({ helloLoop(group) }, "dd-peersync-tx").apply {
                isDaemon = true
                start()
            }
            Timber.i("peer-sync transport up (group=%s self=%s)", groupId.take(8), selfId.take(8))
        } catch (e: Exception) {
            // stop() releases whatever was acquired before the failure, such as the lock when the
            // socket could not bind.
            Timber.w(e, "peer-sync start failed — staying inactive")
            stop()
        }
    }

    @Synchronized
    fun stop() {
        running = false
        // Leaving the group and closing the socket also wakes the rx thread blocked in receive(),
        // which then throws into its catch and sees running as false.
        runCatching { socket?.leaveGroup(InetAddress.getByName(GROUP)) }
        runCatching { socket?.close() }
        socket = null
        runCatching { lock?.release() }
        lock = null
        // Clearing the key as well means the first peer found after a restart always triggers a
        // presence callback.
        peers.clear()
        lastPresenceKey = ""
        // A restart sets running again, so the old threads are told to end by interrupt.
        rxThread?.interrupt()
        txThread?.interrupt()
        rxThread = null
        txThread = null
    }

    /** Push a beacon into the group. No-op when stopped or when the beacon is not valid JSON. */
    fun sendBeacon(beaconJson: String) {
        if (!running) return
        val msg = runCatching {
            buildJsonObject {
                put("t", "beacon")
                put("g", groupId)
                put("s", selfId)
                // The beacon is embedded as a parsed JSON element, not as a quoted string, so
                // receivers forward it unchanged; a parse failure makes the whole message null and
                // nothing is sent.
                put("b", Json.parseToJsonElement(beaconJson))
            }.toString()
        }.getOrNull() ?: return
        sendRaw(msg)
    }

    /** Periodic presence hello + peer reaper. */
    private fun helloLoop(group: InetAddress) {
        while (running) {
            runCatching {
                val hello = buildJsonObject {
                    put("t", "hello")
                    put("g", groupId)
                    put("s", selfId)
                }.toString()
                sendRaw(hello)
                // Reaping runs on the hello cadence, so removals are noticed at most one interval
                // late.
                reapStalePeers()
            }
            try {
                Thread.sleep(HELLO_INTERVAL_MS)
            } catch (e: InterruptedException) {
                return
            }
        }
    }

    private fun receiveLoop() {
        // The buffer is reused for every packet, and a datagram longer than 4096 bytes is cut to
        // that size, which usually makes the JSON parse fail and the packet get dropped.
        val buf = ByteArray(4096)
        while (running && !Thread.currentThread().isInterrupted) {
            try {
                val pkt = DatagramPacket(buf, buf.size)
                socket?.receive(pkt) ?: break
                val text = String(pkt.data, 0, pkt.length, Charsets.UTF_8)
                val obj = Json.parseToJsonElement(text).jsonObject
                // Ignore packets from other groups.
                if (obj["g"]?.jsonPrimitive?.contentOrNull != groupId) continue
                when (obj["t"]?.jsonPrimitive?.contentOrNull) {
                    "hello" -> {
                        val other = obj["s"]?.jsonPrimitive?.contentOrNull ?: continue
                        if (other == selfId) continue
                        // Every hello refreshes the peer's timestamp, but only the first sighting
                        // triggers a presence check; later hellos just keep the peer alive.
                        val isNew = peers.put(other, SystemClock.elapsedRealtime()) == null
                        if (isNew) emitPresence()
                    }
                    "beacon" -> if (obj["s"]?.jsonPrimitive?.contentOrNull != selfId) {
                        // Beacons carrying this instance's own selfId are skipped, so a peer never
                        // receives its own beacons back through the group.
                        obj["b"]?.let { onBeacon?.invoke(it.toString()) }
                    }
                }
            } catch (e: Exception) {
                // A closed socket during stop, or a malformed packet — keep
                // the loop alive; stop() flips `running` and interrupts the thread, which ends it.
                if (running) Timber.v(e, "peer-sync rx")
            }
        }
    }

    private fun reapStalePeers() {
        // With a 12 s TTL and 3 s hellos, a peer last seen at 100000 ms is still present at 111999
        // ms and is removed on the first reap after 112000 ms, after about four missed hellos.
        val cutoff = SystemClock.elapsedRealtime() - PEER_TTL_MS
        var changed = false
        val it = peers.entries.iterator()
        while (it.hasNext()) {
            if (it.next().value < cutoff) {
                it.remove()
                changed = true
            }
        }
        if (changed) emitPresence()
    }

    @Synchronized
    private fun emitPresence() {
        // Sorting makes the key independent of map order. For peers {b, a} the key is "a,b", and a
        // later call with the same set returns before the callback.
        val live = peers.keys.sorted()
        val key = live.joinToString(",")
        // emitPresence shares the instance monitor with start() and stop(), so rx-thread and
        // tx-thread emissions never overlap with each other.
        if (key == lastPresenceKey) return
        lastPresenceKey = key
        onPresence?.invoke(live)
    }

    private fun sendRaw(payload: String) {
        // Reads the socket once, so a concurrent stop() nulling the field cannot swap it mid-send;
        // send errors are swallowed.
        val sock = socket ?: return
        runCatching {
            val bytes = payload.toByteArray(Charsets.UTF_8)
            sock.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(GROUP), PORT))
        }
    }

    private companion object {
        const val GROUP = "239.7.7.7"
        const val PORT = 45654
        const val HELLO_INTERVAL_MS = 3_000L
        const val PEER_TTL_MS = 12_000L
    }
}
