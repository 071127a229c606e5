/*
 * Adds chainable settings to ZhiZhu through its self-type. Each method changes the shared
 * clientBuilder (proxy, DNS, timeouts, cookie jar, redirects, cache, interceptors) or
 * requestBuilder (headers, cache control). Almost every method returns the same instance, so calls
 * can be chained. Settings take effect only when those builders are built, so they must be called
 * first. A later call on the same builder setting replaces an earlier one, while added
 * interceptors pile up.
 */
package im.xun.zhizhu

import java.io.File
import java.net._
import java.util
import java.util.concurrent.TimeUnit

import okhttp3.{Cache, Interceptor, Response, CacheControl}

import scala.collection.JavaConversions._
import scala.util.control.Exception._

trait ZhiZhuExtra extends Log {
  this: ZhiZhu =>

  def withProxy(proxy: Proxy): ZhiZhu = {
    clientBuilder.proxy(proxy)
    this
  }

  /**
   * Only the first proxy the selector returns for the target URI is used; if the list is empty,
   * the builder's proxy is left as it was.
   */
  def withProxy(proxySelector: ProxySelector): ZhiZhu = {
    val proxies: util.List[Proxy] = proxySelector.select(new java.net.URI(target))
    if (proxies.nonEmpty) clientBuilder.proxy(proxies.head)
    this
  }

  def withSystemProxy(): ZhiZhu = {
    withProxy(ProxySelector.getDefault)
  }

  def withProxy(proxyString: String): ZhiZhu = {
    val formatError = s"wrong proxy format: $proxyString Example: socks://localhost:1080"
    val uri = new java.net.URI(proxyString)
    val host = uri.getHost
    val port = uri.getPort
    val proxyType = uri.getScheme.toLowerCase match {
      case t if t.contains("socks") => Proxy.Type.SOCKS
      case "http" => Proxy.Type.HTTP
      case _ => sys.error(formatError)
    }
    // A port left out of the string comes back from getPort as -1, which InetSocketAddress rejects
    // with IllegalArgumentException; that case is turned into the same format error.
    val proxy = handling(classOf[IllegalArgumentException]).by(e => {
      sys.error(formatError)
    }) apply new Proxy(proxyType, new InetSocketAddress(host, port))
    clientBuilder.proxy(proxy)
    this
  }

  def withDns(dns: String): ZhiZhu = {
    val dnsClient = new DnsClient(dns)
    clientBuilder.dns(dnsClient)
    this
  }

  /**
   * All three values are milliseconds.
   */
  def withTimeout(connectTimeout: Int, readTimeout: Int, writeTimeout: Int): ZhiZhu = {
    clientBuilder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
    clientBuilder.readTimeout(readTimeout, TimeUnit.MILLISECONDS)
    clientBuilder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
    this
  }

  def withTimeout(timeout: Int): ZhiZhu = {
    clientBuilder.connectTimeout(timeout, TimeUnit.MILLISECONDS)
    clientBuilder.readTimeout(timeout, TimeUnit.MILLISECONDS)
    clientBuilder.writeTimeout(timeout, TimeUnit.MILLISECONDS)
    this
  }

  def withSession(): ZhiZhu = {
    clientBuilder.cookieJar(session)
    this
  }

  def noRedirects(): ZhiZhu = withRedirects(false)

  /**
   * Plain and HTTPS redirect following are switched on or off together.
   */
  def withRedirects(redirect: Boolean): ZhiZhu = {
    clientBuilder.followRedirects(redirect)
    clientBuilder.followSslRedirects(redirect)
    this
  }

  /**
   * Returns Unit, so unlike the other methods it cannot sit in the middle of a chain. The network
   * interceptor rewrites every network response so a configured cache keeps it for 31536000
   * seconds (365 days), whatever the server sent.
   */
  def forceCache(): Unit = {
    val forceCacheResponseInterceptor = new Interceptor {
      override def intercept(chain: Interceptor.Chain): Response = {
        val response: Response = chain.proceed(chain.request())
        val newResponse = response.newBuilder()
          .removeHeader("Pragma")
          .removeHeader("Cache-Control")
          //cache for 1 year
          .header("Cache-Control", "public,max-age=" + 60 * 60 * 24 * 365)
          .build()
        log.debug(s"Force cache: Cache-Control : ${response.headers("Cache-Control")} =>   ${newResponse.headers("Cache-Control")}")
        newResponse
      }
    }
    clientBuilder.addNetworkInterceptor(forceCacheResponseInterceptor)
  }

  /**
   * FORCE_CACHE answers only from the cache; OkHttp gives a 504 when nothing is cached.
   */
  def offline(): ZhiZhu = {
    requestBuilder.cacheControl(CacheControl.FORCE_CACHE)
    this
  }

  def noCache(): ZhiZhu = {
    requestBuilder.cacheControl(CacheControl.FORCE_NETWORK)
    this
  }

  def withCacheForce(cacheDir: String, baseDir: String = System.getProperty("java.io.tmpdir"), cacheSize: Int = 10 * 1024 * 1024): ZhiZhu = {
    forceCache()
    withCache(cacheDir, baseDir, cacheSize)
  }

  /**
   * The cache lives in baseDir/cacheDir; for example, base "/tmp" and cacheDir "zz" give /tmp/zz.
   * cacheSize is a byte limit, 10485760 by default.
   */
  def withCache(cacheDir: String, baseDir: String = System.getProperty("java.io.tmpdir"), cacheSize: Int = 10 * 1024 * 1024): ZhiZhu = {
    val tmpDir = new File(baseDir, cacheDir)
    log.debug(s"Use cache dir: ${tmpDir.toString}")
    val cache = new Cache(tmpDir, cacheSize)
    clientBuilder.cache(cache)
    this
  }

  /**
   * Each non-blank line is split at its first colon, and both sides are trimmed; "Accept:
   * text/html" sets Accept to "text/html". A line with no colon makes indexOf return -1, so
   * substring throws and the line is logged and skipped.
   */
  def withHeader(rawHeader: String): ZhiZhu = {
    for (line <- rawHeader.split("\n") if line.trim.nonEmpty) {
      try {
        val index = line.indexOf(":")
        val name = line.substring(0, index).trim
        val value = line.substring(index + 1).trim
        requestBuilder.header(name, value)
      } catch {
        case e: Throwable =>
          log.info(s"Not valid header: $line")
      }
    }
    this
  }

  /**
   * header() replaces any earlier value, so of several pairs with the same name only the last one
   * is kept.
   */
  def withHeader(headers: Seq[(String, String)]): ZhiZhu = {
    headers.foreach {
      h =>
        requestBuilder.header(h._1, h._2)
    }
    this
  }

  def withHeader(header: (String, String)): ZhiZhu = {
    requestBuilder.header(header._1, header._2)
    this
  }

  def withHeader(name: String, value: String): ZhiZhu = {
    requestBuilder.header(name, value)
    this
  }

  /**
   * Added as an application interceptor, so it sees each call once, before redirects and retries.
   */
  def withVerbose(verbose:Int): ZhiZhu = {
    clientBuilder.addInterceptor(new LoggerInterceptor(log,verbose))
    this
  }

}
