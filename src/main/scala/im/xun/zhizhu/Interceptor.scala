/*
 * Two OkHttp interceptors log traffic around chain.proceed. AppInterceptor always logs request and
 * response headers. LoggerInterceptor checks bit flags in verbose to choose which headers and
 * bodies to log.
 */
package im.xun.zhizhu

import okhttp3.{Interceptor, Response}
import okio.Buffer
import org.slf4j.Logger

class AppInterceptor(log: Logger) extends Interceptor {
  override def intercept(chain: Interceptor.Chain): Response = {
    val request = chain.request()
    log.info(s"Req: AppInterceptor\n ${request.headers()}")

    val response = chain.proceed(request)
    log.info(s"Resp: AppInterceptor\n  ${response.headers()}")
    response
  }
}

class LoggerInterceptor(log: Logger, verbose: Int) extends Interceptor {
  override def intercept(chain: Interceptor.Chain): Response = {
    val request = chain.request()

    // Each flag is tested by masking, so a verbose that combines flags enables several sections,
    // and 0 logs nothing.
    if ((verbose & LOG_REQUEST_HEADER) == LOG_REQUEST_HEADER) {
      log.info(s"\nRequest Header:\n${request.headers()}")
    }

    // Requests without a body, such as GETs, are skipped. Otherwise the body is serialized into an
    // in-memory buffer and decoded as UTF-8.
    if ((verbose & LOG_REQUEST_BODY) == LOG_REQUEST_BODY && request.body() != null) {
      val buffer = new Buffer()
      request.body().writeTo(buffer)
      log.info(s"\nRequest Body:\n${buffer.readUtf8()}")
    }

    val response = chain.proceed(request)

    if ((verbose & LOG_RESPONSE_HEADER) == LOG_RESPONSE_HEADER) {
      log.info(s"\nResponse Header: \n${response.headers()}")
    }

    if ((verbose & LOG_RESPONSE_BODY) == LOG_RESPONSE_BODY) {
      // peek so the body stays readable for the caller
      log.info(s"\nResponse Body: \n${response.peekBody(Long.MaxValue).string()}")
    }

    response
  }

}
