/*
 * Stand-in for the Quiver server, which can't be had here: a small working replacement on a
 * localhost port that keeps its data in memory. It issues pairing codes (what the Quiver app's
 * "Connect my Karoo" does), trades a code for a qvr_ device token once, takes rides (duplicates
 * by externalId per token, odometer summed per bike) and upserts the Karoo's garage.
 * Run alone, it prints its base URL and a fresh pairing code.
 */
package quiver.server

import com.sun.net.httpserver.HttpServer
import fyi.quiver.karoo.KarooSeedPayload
import fyi.quiver.karoo.PairClaimRequest
import fyi.quiver.karoo.PairClaimResponse
import fyi.quiver.karoo.RideIngestResponse
import fyi.quiver.karoo.RideUpload
import fyi.quiver.karoo.SeedBike
import fyi.quiver.karoo.SeedDevice
import fyi.quiver.karoo.SeedProfile
import fyi.quiver.karoo.SeedResponse
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

class QuiverServer(port: Int = 0) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val random = SecureRandom()
    private val codeExpiries = ConcurrentHashMap<String, Long>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val ridesByToken = ConcurrentHashMap<String, MutableMap<String, RideUpload>>()
    private val metresByBike = ConcurrentHashMap<String, Double>()
    val bikes = ConcurrentHashMap<String, SeedBike>()
    val devices = ConcurrentHashMap<String, SeedDevice>()
    @Volatile var profile: SeedProfile? = null

    val baseUrl: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"
    internal val rides: List<RideUpload> get() = ridesByToken.values.flatMap { it.values }

    init {
        route("/api/karoo/pair/claim") { _, body -> claim(body) }
        route("/api/ride/ingest") { token, body -> authorized(token) { ingest(it, body) } }
        route("/api/karoo/seed") { token, body -> authorized(token) { seed(body) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** A fresh pairing code, good for one claim within ten minutes. */
    fun issueCode(): String {
        val code = (1..6).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
        codeExpiries[code] = System.currentTimeMillis() + 10 * 60_000L
        return code
    }

    fun odometerMiles(bikeId: String?): Double = (metresByBike[bikeId.orEmpty()] ?: 0.0) / 1609.344

    private fun route(path: String, handle: (token: String?, body: String) -> Pair<Int, String>) =
        server.createContext(path) { exchange ->
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val (status, reply) = try {
                if (exchange.requestMethod != "POST") 405 to error("POST only")
                else handle(token, exchange.requestBody.readBytes().decodeToString())
            } catch (e: SerializationException) {
                400 to error("Unreadable body: ${e.message}")
            }
            val bytes = reply.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }

    private fun authorized(token: String?, handle: (String) -> Pair<Int, String>) =
        if (token != null && token in tokens) handle(token) else 401 to error("Unknown device token")

    private fun claim(body: String): Pair<Int, String> {
        val request = json.decodeFromString(PairClaimRequest.serializer(), body)
        val expiry = codeExpiries.remove(request.code)
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return 404 to error("That code is unknown, already used or expired.")
        }
        val token = "qvr_" + (1..32).map { HEX[random.nextInt(16)] }.joinToString("")
        tokens += token
        return 200 to json.encodeToString(PairClaimResponse.serializer(), PairClaimResponse(token = token))
    }

    private fun ingest(token: String, body: String): Pair<Int, String> {
        val ride = json.decodeFromString(RideUpload.serializer(), body)
        val rides = ridesByToken.computeIfAbsent(token) { ConcurrentHashMap() }
        val imported = rides.putIfAbsent(ride.externalId, ride) == null
        if (imported) metresByBike.merge(ride.bikeId.orEmpty(), ride.distanceMeters, Double::plus)
        val reply = RideIngestResponse(true, imported, !imported, odometerMiles(ride.bikeId))
        return 200 to json.encodeToString(RideIngestResponse.serializer(), reply)
    }

    private fun seed(body: String): Pair<Int, String> {
        val seed = json.decodeFromString(KarooSeedPayload.serializer(), body)
        seed.bikes.forEach { bikes[it.externalUid] = it }
        seed.devices.forEach { devices[it.serial ?: it.name.orEmpty()] = it }
        seed.profile?.let { profile = it }
        val reply = SeedResponse(true, seed.bikes.size, seed.devices.size, seed.profile != null)
        return 200 to json.encodeToString(SeedResponse.serializer(), reply)
    }

    private fun error(message: String) = buildJsonObject { put("error", message) }.toString()

    private companion object {
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        const val HEX = "0123456789abcdef"
    }
}

fun main(args: Array<String>) {
    val server = QuiverServer(args.firstOrNull()?.toInt() ?: 8787).start()
    println("Quiver server stand-in at ${server.baseUrl} (ingest URL ${server.baseUrl}/api/ride/ingest)")
    println("Pairing code: ${server.issueCode()}")
}
