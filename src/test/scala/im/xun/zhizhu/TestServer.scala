/*
 * Gives each test instance its own mock server, shut down after each test, and a temp directory
 * made lazily on first use. It also provides helpers to build server URLs, queue plain answers,
 * write files and catch expected failures.
 */
package im.xun.zhizhu

import java.nio.file.Files

import okhttp3.mockwebserver.{MockResponse, MockWebServer}
import org.junit.After

/**
 * A MockWebServer on loopback for each test, and the helpers that the test classes share.
 */
abstract class TestServer {
  val server = new MockWebServer
  lazy val dir = Files.createTempDirectory("zhizhu").toFile

  @After def stopServer(): Unit = server.shutdown()

  def at(path: String): String = server.url(path).toString

  def ok(body: String = ""): Unit = server.enqueue(new MockResponse().setBody(body))

  def file(name: String, content: String = "text"): String = {
    val f = new java.io.File(dir, name)
    Files.write(f.toPath, content.getBytes("UTF-8"))
    f.getPath
  }

  def failure(f: => Any): Throwable = {
    // The return inside catch hands the thrown error back, so reaching the next line means f did
    // not fail.
    try f catch { case e: Throwable => return e }
    throw new AssertionError("expected a failure")
  }
}
