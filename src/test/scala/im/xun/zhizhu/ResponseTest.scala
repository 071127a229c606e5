/*
 * Tests response handling: reading a JSON body into a case class, writing bodies to files, the
 * timeout of sync, and pretty-printing JSON. Each test queues its answers on the mock server
 * before sending.
 */
package im.xun.zhizhu

import java.util.concurrent.{TimeUnit, TimeoutException}

import okhttp3.mockwebserver.MockResponse
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._
import scala.io.Source

case class Item(name: String, count: Int)

class ResponseTest extends TestServer {

  @Test def asReadsJsonIntoACaseClass(): Unit = {
    ok("""{"name":"pen","count":2}""")
    val json = new DefaultJsonTransformer[Item]
    import json._
    assertEquals(Item("pen", 2), at("/").get().as[Item].sync())
  }

  @Test def bodiesWrittenToFiles(): Unit = {
    ok("first")
    ok("second")
    at("/").get().asFile(dir + "/a").sync()
    Utils.saveFile(at("/").get().sync(), dir + "/b")
    for ((name, body) <- Seq("a" -> "first", "b" -> "second"))
      assertEquals(body, Source.fromFile(new java.io.File(dir, name)).mkString)
  }

  @Test def syncGivesUpAtItsTimeout(): Unit = {
    server.enqueue(new MockResponse().setHeadersDelay(1, TimeUnit.SECONDS))
    // 200 milliseconds is well under the one-second header delay, so the wait gives up with
    // TimeoutException.
    assertTrue(failure(at("/").get().sync(200.millis)).isInstanceOf[TimeoutException])
  }

  @Test def prettyJson(): Unit = {
    // The expected output is indented by two spaces per level and has no space after a colon.
    assertEquals("{\n  \"a\":[\n    1,\n    2\n  ]\n}", Utils.prettyJson("""{"a":[1,2]}"""))
  }
}
