/*
 * Tests the client-wide settings of a request against the loopback MockWebServer from TestServer:
 * proxies given as strings or as a ProxySelector, a custom DNS server, timeouts, cookie sessions,
 * redirects, caching and verbose logging. Each test first enqueues canned responses with ok or
 * server.enqueue, then sends requests, then reads what the server received in arrival order with
 * takeRequest. Expected errors are caught with failure and checked by type or message. The logging
 * tests run a call inside logged, which captures stderr so the log text can be searched.
 */
package im.xun.zhizhu

import java.io.{ByteArrayOutputStream, IOException, PrintStream}
import java.net._
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert._
import org.junit.Test
import org.slf4j.LoggerFactory
import org.xbill.DNS._

class ClientTest extends TestServer {

  @Test def httpProxyString(): Unit = {
    ok("proxied")
    // The mock server acts as an HTTP proxy here, so the request line carries the absolute URL
    // instead of just the path.
    val response = "http://zhizhu.test/p".withProxy(s"http://${server.getHostName}:${server.getPort}").get().sync()
    assertEquals("proxied", response.body.string)
    assertEquals("GET http://zhizhu.test/p HTTP/1.1", server.takeRequest().getRequestLine)
  }

  @Test def socksProxyStringAndFormatErrors(): Unit = {
    val zhiZhu = "http://zhizhu.test/".withProxy("socks5://localhost:1080")
    assertEquals(Proxy.Type.SOCKS, zhiZhu.clientBuilder.build.proxy.`type`)
    // One string has no port and the other has a scheme that is neither http nor socks5; withProxy
    // throws for both straight away.
    for (wrong <- Seq("http://localhost", "ftp://localhost:21"))
      assertTrue(failure("http://zhizhu.test/".withProxy(wrong)).getMessage.startsWith("wrong proxy format"))
  }

  @Test def proxySelectorUsesItsFirstProxy(): Unit = {
    ok("selected")
    val selector = new ProxySelector {
      def proxy(port: Int) = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server.getHostName, port))
      // The server's own port is listed first, so a "selected" answer shows that the first proxy
      // in the list was used.
      def select(uri: URI): java.util.List[Proxy] = java.util.Arrays.asList(proxy(server.getPort), proxy(1))
      def connectFailed(uri: URI, address: SocketAddress, e: IOException): Unit = ()
    }
    assertEquals("selected", "http://zhizhu.test/".withProxy(selector).get().sync().body.string)
  }

  /** Answers A queries for zhizhu.test with 127.0.0.1 and NXDOMAIN for any other name. */
  def dnsResponder(): DatagramSocket = {
    // Port 0 lets the system pick a free port, and binding to loopback keeps the responder local.
    val socket = new DatagramSocket(0, InetAddress.getLoopbackAddress)
    val thread = new Thread(new Runnable {
      // Closing the socket makes receive throw an IOException, which is what ends this loop and
      // the thread.
      def run(): Unit = try while (true) {
        // 512 bytes is the classic size limit for a DNS message over UDP.
        val packet = new DatagramPacket(new Array[Byte](512), 512)
        socket.receive(packet)
        val query = new Message(packet.getData)
        // The reply carries the query's ID so the resolver can match it to its question.
        val answer = new Message(query.getHeader.getID)
        answer.getHeader.setFlag(Flags.QR)
        answer.addRecord(query.getQuestion, Section.QUESTION)
        val name = query.getQuestion.getName
        // Message names are absolute, so they end with a trailing dot.
        if (name.toString == "zhizhu.test.") answer.addRecord(new ARecord(name, DClass.IN, 60, InetAddress.getLoopbackAddress), Section.ANSWER)
        else answer.getHeader.setRcode(Rcode.NXDOMAIN)
        val wire = answer.toWire
        socket.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress))
      } catch { case _: IOException => }
    })
    // A daemon thread won't keep the JVM alive if a test leaves it running.
    thread.setDaemon(true)
    thread.start()
    socket
  }

  @Test def dnsServerResolvesTheTarget(): Unit = {
    val responder = dnsResponder()
    val nameServer = "127.0.0.1:" + responder.getLocalPort
    ok("resolved")
    assertEquals("resolved", s"http://zhizhu.test:${server.getPort}/".withDns(nameServer).get().sync().body.string)
    // An NXDOMAIN answer gives DnsClient an empty lookup result, and the request then fails with
    // UnknownHostException.
    assertTrue(new DnsClient(nameServer).lookup("unknown.test").isEmpty)
    assertTrue(failure(s"http://unknown.test:${server.getPort}/".withDns(nameServer).get().sync()).isInstanceOf[UnknownHostException])
    responder.close()
  }

  @Test def slowAnswerTimesOut(): Unit = {
    // The headers come a second late, far past the timeout of 200.
    server.enqueue(new MockResponse().setBody("late").setHeadersDelay(1, TimeUnit.SECONDS))
    assertTrue(failure(at("/").withTimeout(200).get().sync()).isInstanceOf[SocketTimeoutException])
  }

  @Test def sessionSendsCookiesBack(): Unit = {
    for (_ <- 1 to 4) server.enqueue(new MockResponse().setHeader("Set-Cookie", "id=42"))
    // The session client makes two requests and then the plain one makes two. Only the session's
    // second request returns id=42, which gives the expected null, id=42, null, null.
    for (zhiZhu <- Seq(new ZhiZhu(at("/s")).withSession(), new ZhiZhu(at("/s"))); _ <- 1 to 2) zhiZhu.get().sync()
    val cookies = (1 to 4).map(_ => server.takeRequest().getHeader("Cookie"))
    assertEquals(Seq(null, "id=42", null, null), cookies)
    // A cookie goes to every path under its own, beside those set after it; one for /login does not.
    for (cookie <- Seq("id=7", "seen=1", "id=8; Path=/login")) server.enqueue(new MockResponse().setHeader("Set-Cookie", cookie))
    ok("")
    val session = new ZhiZhu(at("/login")).withSession()
    for (path <- Seq("/login", "/home", "/other", "/home")) { session.url(at(path)); session.get().sync() }
    // id=7 comes back from /login and seen=1 from /home. The id=8 set at /other has Path=/login,
    // so the last /home request carries only id=7 and seen=1.
    assertEquals(Seq(null, "id=7", "id=7; seen=1", "id=7; seen=1"), (1 to 4).map(_ => server.takeRequest().getHeader("Cookie")))
  }

  @Test def redirectsFollowedUnlessTurnedOff(): Unit = {
    val redirect = new MockResponse().setResponseCode(302).setHeader("Location", "/to")
    server.enqueue(redirect)
    ok("landed")
    // The 302 is followed to /to, so the body is the "landed" that was queued second.
    assertEquals("landed", at("/from").get().sync().body.string)
    server.enqueue(redirect)
    // With redirects off, the 302 itself is returned.
    assertEquals(302, at("/from").noRedirects().get().sync().code)
  }

  @Test def forceCacheKeepsWhatTheServerForbids(): Unit = {
    // Offline reads come only from the cache: with forceCache the no-store body is kept and served
    // with 200, and without it the cache misses and the read gets 504.
    for (force <- Seq(true, false)) {
      server.enqueue(new MockResponse().setBody("kept").setHeader("Cache-Control", "no-store"))
      val zhiZhu = new ZhiZhu(at("/c"))
      if (force) zhiZhu.forceCache()
      // A separate cache directory for each pass keeps the two runs from sharing entries.
      zhiZhu.withCache("cache-" + force, dir.getPath).get().sync().body.string
      val cached = zhiZhu.offline().get().sync()
      assertEquals(if (force) 200 else 504, cached.code)
    }
    // Both offline reads stay off the network, so the server saw just the two fetches.
    assertEquals(2, server.getRequestCount)
  }

  @Test def noCacheGoesToTheNetwork(): Unit = {
    for (body <- Seq("first", "second")) server.enqueue(new MockResponse().setBody(body).setHeader("Cache-Control", "max-age=600"))
    val zhiZhu = new ZhiZhu(at("/n")).withCache("cache", dir.getPath)
    zhiZhu.get().sync().body.string
    // max-age=600 keeps the first body fresh, so the offline read gets it from the cache.
    assertEquals("first", zhiZhu.offline().get().sync().body.string)
    assertEquals("second", zhiZhu.noCache().get().sync().body.string)
  }

  /**
   * Returns the text written to stderr while call runs. The finally block puts the real stream
   * back even when call throws, and the autoflush PrintStream makes sure the text has reached the
   * buffer before it is read.
   */
  def logged(call: => Any): String = {
    val err = System.err
    val out = new ByteArrayOutputStream
    System.setErr(new PrintStream(out, true))
    try call finally System.setErr(err)
    out.toString
  }

  @Test def eachVerboseFlagLogsItsOwnSection(): Unit = {
    val sections = Seq(LOG_REQUEST_HEADER -> "Request Header:", LOG_REQUEST_BODY -> "Request Body:",
      LOG_RESPONSE_HEADER -> "Response Header:", LOG_RESPONSE_BODY -> "Response Body:")
    for ((flag, title) <- sections) {
      ok("answer")
      val log = logged(at("/").withVerbose(flag).post("question").sync())
      // For each flag, only its own section title should appear. The message names the flag's
      // title and the section that was checked.
      for ((_, section) <- sections) assertEquals(s"$title logs $section", section == title, log.contains(section))
    }
  }

  @Test def appInterceptorLogsHeaders(): Unit = {
    server.enqueue(new MockResponse().setHeader("X-Answer", "yes"))
    // The client is passed in explicitly with the default execution context, so the AppInterceptor
    // sees both the request header and the response header.
    val client = new OkHttpClient.Builder().addInterceptor(new AppInterceptor(LoggerFactory.getLogger("app"))).build
    val log = logged(new ZhiZhu(at("/"))(client, defaultExecutionContext).withHeader("X-Question", "why").get().sync())
    assertTrue(log, log.contains("Req: AppInterceptor") && log.contains("X-Question: why") && log.contains("X-Answer: yes"))
  }
}
