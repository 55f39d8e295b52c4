package com.ixdatix

import android.net.Uri
import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Answers the app at base_api_url by path, as the tests set; the last answer of a path repeats. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    val server = MockWebServer()
    val answers = HashMap<String, MutableList<MockResponse>>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    @Before
    fun startServer() {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                val list = synchronized(answers) { answers[request.path.substringBefore('?').drop(1)] }
                    ?: return MockResponse().setResponseCode(404)
                return synchronized(answers) { if (list.size > 1) list.removeAt(0) else list[0] }
            }
        })
        val url = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_api_url))
        server.start(InetAddress.getByName(url.host), url.port)
    }

    @After
    fun stopServer() = server.shutdown()

    fun answer(path: String, vararg responses: MockResponse) =
        synchronized(answers) { answers[path] = responses.toMutableList() }

    fun answer(path: String, vararg bodies: String) = answer(path, *bodies.map { MockResponse().setBody(it) }.toTypedArray())

    fun fail(path: String) = answer(path, MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))

    /** Paths and queries asked so far, e.g. "rf_api/get_latest_n.php?start=0". */
    fun asked() = requests.map { it.path.drop(1) }

    /** Runs the main looper, letting the network and Picasso deliver, until [done] holds. */
    fun waitFor(done: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }
}
