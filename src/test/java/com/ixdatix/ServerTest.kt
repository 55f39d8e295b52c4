/*
 * Base class for the Robolectric tests. It runs a MockWebServer at the host and port of
 * base_api_url, so the app's requests reach it. Each request is answered from a per-path queue the
 * test fills with answer, serverError or failing. Every request is recorded for asked, and the
 * extension helpers use waitFor until rows or pictures have been delivered on the main looper.
 */
package com.ixdatix

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Answers the app at base_api_url by path, as the tests set; the last answer of a path repeats. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    val server = MockWebServer()
    /**
     * Keys are request paths without the leading slash and the query. Both this map and requests
     * are touched from the server's threads and from the test thread.
     */
    val answers = HashMap<String, MutableList<MockResponse>>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    @Before
    fun startServer() {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                // A path nobody answered gets 404. With responses ["a","b"], the first call takes
                // "a" and every later call gets "b".
                val list = synchronized(answers) { answers[request.path.substringBefore('?').drop(1)] }
                    ?: return MockResponse().setResponseCode(404)
                return synchronized(answers) { if (list.size > 1) list.removeAt(0) else list[0] }
            }
        })
        val url = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_api_url))
        // Binding to the configured host and port points the app at this server without changing
        // its URL.
        server.start(InetAddress.getByName(url.host), url.port)
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Replaces any earlier answers for the path, so a test can switch from failure to success
     * between retries.
     */
    fun answer(path: String, vararg responses: MockResponse) =
        synchronized(answers) { answers[path] = responses.toMutableList() }

    fun answer(path: String, vararg bodies: String) = answer(path, *bodies.map { MockResponse().setBody(it) }.toTypedArray())

    fun serverError(path: String) = answer(path, MockResponse().setResponseCode(500))

    /**
     * The server closes the connection after reading the request, which the app sees as a network
     * failure rather than an HTTP error.
     */
    fun failing(path: String) = answer(path, MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))

    /** Paths and queries asked so far that start with [prefix], e.g. "rf_api/get_latest_n.php?start=0". */
    fun asked(prefix: String = "") = requests.map { it.path.drop(1) }.filter { it.startsWith(prefix) }

    /** A JSON page of list rows with these ids, titled "Rune <id> ᚠ" once decoded. */
    fun rows(ids: IntRange) = ids.joinToString(",", "[", "]") {
        """{"_id":$it,"category":1,"title":"Rune%20$it%20%5Cu16A0","img":"${server.url("img/$it.png")}"}"""
    }

    /** Answers formula 4 and its picture, at a path not in Picasso's memory yet where one is given. */
    fun formula(author: String = "Erik", comments: String = "[]", picture: String = "img/4.png") {
        answer("rf_api/get_formula_n.php", """{"_id":4,"category":1,"title":"Shield%20%5Cu16C9","runes":"%5Cu16C9%5Cu16C9",
            "description":"Line%201%0ALine%202","img":"${server.url(picture)}","author":"$author","comments":$comments}""")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The picture is a real PNG so it decodes into a bitmap.
        answer(picture, MockResponse().setBody(Buffer().write(png.toByteArray())))
    }

    fun openFormula(): FormulaActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), FormulaActivity::class.java).putExtra("formulaId", 4)
        return Robolectric.buildActivity(FormulaActivity::class.java, intent).setup().get()
    }

    fun FormulaActivity.loaded() = apply { waitFor { findViewById<ImageView>(R.id.formulaImage).drawable is BitmapDrawable } }

    fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun RecyclerView.row(position: Int): View {
        // The holder exists only once the adapter has bound that position, which can follow a
        // network reply.
        waitFor { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun RecyclerView.text(position: Int, id: Int) = row(position).findViewById<TextView>(id).text.toString()
}

/** Runs the main looper, letting the network and Picasso deliver, until [done] holds. */
fun waitFor(done: () -> Boolean) {
    // Each of the 250 rounds advances the main looper by 250 ms of its clock, checks, then sleeps
    // 20 ms of real time for other threads. If done never holds, the wait fails after roughly 5 s
    // of sleeping.
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out")
}
