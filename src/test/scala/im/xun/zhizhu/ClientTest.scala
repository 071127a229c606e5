package im.xun.zhizhu

import okhttp3.mockwebserver.MockResponse
import org.junit.Assert._
import org.junit.Test

class ClientTest extends TestServer {

  @Test def forceCacheKeepsWhatTheServerForbids(): Unit = {
    for (force <- Seq(true, false)) {
      server.enqueue(new MockResponse().setBody("kept").setHeader("Cache-Control", "no-store"))
      val zhiZhu = new ZhiZhu(at("/c"))
      if (force) zhiZhu.forceCache()
      zhiZhu.withCache("cache-" + force, dir.getPath).get().sync().body.string
      val cached = zhiZhu.offline().get().sync()
      assertEquals(if (force) 200 else 504, cached.code)
    }
    assertEquals(2, server.getRequestCount)
  }
}
