/*
 * Tests how requests are built: retargeting an instance, each HTTP method, bodies with their
 * content types, file uploads in plain and multipart form, and the several ways of adding headers.
 * Each test queues an answer for every request it sends, then reads the recorded requests back in
 * order from the mock server.
 */
package im.xun.zhizhu

import okhttp3.mockwebserver.MockResponse
import org.junit.Assert._
import org.junit.Test

class RequestTest extends TestServer {

  @Test def getThenRetarget(): Unit = {
    ok("one")
    ok("two")
    val zhiZhu: ZhiZhu = at("/a")
    assertEquals("one", zhiZhu.get().sync().body.string)
    // url retargets the same ZhiZhu, so its next get goes to /b.
    zhiZhu.url(at("/b"))
    assertEquals("two", zhiZhu.get().sync().body.string)
    assertEquals("/a", server.takeRequest().getPath)
    assertEquals("/b", server.takeRequest().getPath)
  }

  @Test def patchSendsAnEmptyBody(): Unit = {
    ok()
    new ZhiZhu(at("/p")).patch().sync()
    val request = server.takeRequest()
    assertEquals("PATCH", request.getMethod)
    // A patch with no arguments sends a body of zero length.
    assertEquals(0, request.getBodySize)
  }

  @Test def postAndPutSendTheirBodies(): Unit = {
    ok()
    ok()
    at("/").post("""{"a":1}""").sync()
    at("/").put("plain", "text/plain").sync()
    for ((method, mediaType, body) <- Seq(("POST", "application/json", """{"a":1}"""), ("PUT", "text/plain", "plain"))) {
      val request = server.takeRequest()
      assertEquals(method, request.getMethod)
      // String bodies arrive with "; charset=utf-8" added to the given media type.
      assertEquals(mediaType + "; charset=utf-8", request.getHeader("Content-Type"))
      assertEquals(body, request.getBody.readUtf8)
    }
  }

  @Test def deleteAndHead(): Unit = {
    ok()
    // An empty MockResponse answers the HEAD request.
    server.enqueue(new MockResponse)
    at("/").delete().sync()
    new ZhiZhu(at("/")).head().sync()
    assertEquals("DELETE", server.takeRequest().getMethod)
    assertEquals("HEAD", server.takeRequest().getMethod)
  }

  @Test def postFilePicksTheMediaType(): Unit = {
    // With no media type given, the type is picked from the file extension. An unknown extension
    // such as .txt fails with "Unknown file type" unless a type is passed, and a missing file
    // fails with "File not exists!".
    val types = Seq("a.md" -> "text/x-markdown", "a.markdown" -> "text/x-markdown", "a.json" -> "application/json")
    for ((name, mediaType) <- types) {
      ok()
      at("/").postFile(file(name)).sync()
      assertEquals(mediaType, server.takeRequest().getHeader("Content-Type"))
    }
    ok()
    at("/").postFile(file("a.txt"), "text/plain").sync()
    val request = server.takeRequest()
    assertEquals("text/plain", request.getHeader("Content-Type"))
    assertEquals("text", request.getBody.readUtf8)
    assertTrue(failure(at("/").postFile(file("a.txt"))).getMessage.startsWith("Unknown file type"))
    assertTrue(failure(at("/").postFile(dir + "/missing.md")).getMessage.contains("File not exists!"))
  }

  @Test def postFileMultipart(): Unit = {
    ok()
    at("/").postFileMultipart(file("a.bin", "content")).sync()
    val request = server.takeRequest()
    // The boundary is a fixed string. The part is named file and called blob, whatever the real
    // file name is.
    assertEquals("multipart/form-data; boundary=----WebKitFormBoundaryF4ltWBBOYpbIytAK", request.getHeader("Content-Type"))
    val body = request.getBody.readUtf8
    assertTrue(body.contains("name=\"file\"; filename=\"blob\"") && body.contains("content"))
  }

  @Test def headersInEachForm(): Unit = {
    ok()
    // In the raw string form, lines are split on CRLF or LF and a line without a colon is dropped.
    // A value is split at its first colon, so X-Host keeps "a:80".
    at("/")
      .withHeader("A: 1\r\nno colon here\nX-Host: a:80")
      .withHeader(Seq("B" -> "2"))
      .withHeader("C" -> "3")
      .withHeader("D", "4")
      .get().sync()
    val headers = server.takeRequest().getHeaders
    for ((name, value) <- Seq("A" -> "1", "X-Host" -> "a:80", "B" -> "2", "C" -> "3", "D" -> "4"))
      assertEquals(value, headers.get(name))
    assertNull(headers.get("no colon here"))
  }
}
