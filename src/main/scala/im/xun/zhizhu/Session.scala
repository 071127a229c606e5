package im.xun.zhizhu

import okhttp3.{Cookie, CookieJar, HttpUrl}
import scala.collection.JavaConverters._

/**
  * Session,  save cookies.
  */
class Session extends CookieJar with Log {

  /**
   * Keyed by each cookie's name, domain and path; a request gets the cookies that match its URL.
   */
  val cookieStore = new java.util.LinkedHashMap[(String, String, String), Cookie]()

  // Calls may run on several threads at once, so the store is used under this session's lock.
  override def saveFromResponse(url: HttpUrl, cookies: java.util.List[Cookie]): Unit = synchronized {
    if (null == cookies) log.debug("saveFromResponse: Cookies empty") else log.debug("saveFromResponsee cookie: " + url + " " + cookies.get(0).toString)
    // A later cookie replaces an earlier one with the same name, domain and path.
    if (null != cookies) for (cookie <- cookies.asScala) cookieStore.put((cookie.name, cookie.domain, cookie.path), cookie)

  }

  override def loadForRequest(url: HttpUrl): java.util.List[Cookie] = synchronized {
    val cookies: java.util.List[Cookie] = cookieStore.values.asScala.filter(_.matches(url)).toList.asJava
    if (cookies.isEmpty) log.debug("loadForReques Cookies empty") else log.debug("loadForReques cookie: " + url + " " + cookies.get(0).toString)

    return cookies
  }
}
