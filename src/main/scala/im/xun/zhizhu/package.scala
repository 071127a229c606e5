/*
 * Supplies shared implicits: the global execution context, one default OkHttpClient, and a
 * conversion that turns any String into a ZhiZhu bound to both. Response futures gain as, which
 * maps the body through an implicit String => T, and asFile, which writes the body to disk. Any
 * future gains sync, which blocks until a result arrives.
 */
package im.xun

import java.io.PrintWriter

import okhttp3.{OkHttpClient, Response}
import org.json4s.native.Serialization
import org.json4s.DefaultFormats

import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration.{Duration, _}

package object zhizhu {
  implicit val defaultExecutionContext = ExecutionContext.Implicits.global

  /**
   * Lazy, so it is built on first use and then shared by every string converted implicitly.
   */
  implicit lazy val defaultClient = new OkHttpClient.Builder().build()

  implicit def zhiZhuMagicString(s: String) = {
    new ZhiZhu(s)(defaultClient, defaultExecutionContext)
  }

  /**
   * The flags are distinct powers of two, so they can be combined; for example, LOG_RESPONSE_BODY
   * | LOG_REQUEST_HEADER = 9.
   */
  val LOG_RESPONSE_BODY = 1
  val LOG_RESPONSE_HEADER = 2
  val LOG_REQUEST_BODY = 4
  val LOG_REQUEST_HEADER = 8

  type UnMarshaller[T] = String => T
  type Marshaller[T] = T => String

  abstract class Transformer[T <: AnyRef](implicit mf: Manifest[T]) {
    implicit def asString(obj: T): String

    implicit def fromString(str: String): T

  }

  /**
   * The Manifest lets json4s rebuild T at runtime when reading.
   */
  class DefaultJsonTransformer[T <: AnyRef](implicit mf: Manifest[T]) extends Transformer[T] {
    implicit val formats = DefaultFormats

    implicit def asString(obj: T): String = Serialization.writePretty(obj)

    implicit def fromString(str: String): T = Serialization.read[T](str)

  }

  implicit class responseMarshaller(resp: Future[Response]) {
    /**
     * body().string() reads the whole body into memory, and an OkHttp body can be read only once.
     */
    def as[T](implicit trans: UnMarshaller[T], executionContext: ExecutionContext) = {
      resp.map(r => trans(r.body().string()))
    }
  }

  implicit class responseToFile(resp: Future[Response]) {
    /**
     * Overwrites filename with content; the wrapped future is not used here.
     */
    def saveToDisk(filename: String, content: String) = {
      val pr = new PrintWriter(filename)
      pr.print(content)
      pr.close()
    }

    def asFile(filename: String)(implicit executionContext: ExecutionContext) = {
      resp.map(r => saveToDisk(filename, r.body().string()))
    }
  }

  implicit class futureSync[T](future: Future[T]) {
    /**
     * Throws TimeoutException if the future is not done within the timeout, 30 seconds by default;
     * a failed future rethrows its exception.
     */
    def sync(timeout: Duration = 30.seconds): T = {
      Await.result[T](future, timeout)
    }
  }

}
