package im.xun.zhizhu

import okhttp3.{Cookie, CookieJar, HttpUrl}

/**
  * Session,  save cookies.
  */
class Session extends CookieJar with Log {

  /**
   * Keyed by the exact HttpUrl, so cookies come back only for a request to that same URL.
   */
  val cookieStore = new java.util.HashMap[HttpUrl, java.util.List[Cookie]]()

  override def saveFromResponse(url: HttpUrl, cookies: java.util.List[Cookie]): Unit = {
    if (null == cookies) log.debug("saveFromResponse: Cookies empty") else log.debug("saveFromResponsee cookie: " + url + " " + cookies.get(0).toString)
    // A later response for the same URL replaces the whole earlier list.
    cookieStore.put(url, cookies)

  }

  override def loadForRequest(url: HttpUrl): java.util.List[Cookie] = {
    var cookies: java.util.List[Cookie] = cookieStore.get(url)
    if (null == cookies) log.debug("loadForReques Cookies empty") else log.debug("loadForReques cookie: " + url + " " + cookies.get(0).toString)
    // OkHttp expects a non-null list, so an unknown URL yields an empty one.
    if (null == cookies) cookies = new java.util.ArrayList[Cookie]

    return cookies
  }
}
