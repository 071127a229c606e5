package im.xun.zhizhu

import org.junit.Assert._
import org.junit.Test

class RequestTest extends TestServer {

  @Test def getThenRetarget(): Unit = {
    ok("one")
    ok("two")
    val zhiZhu: ZhiZhu = at("/a")
    assertEquals("one", zhiZhu.get().sync().body.string)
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
    assertEquals(0, request.getBodySize)
  }
}
