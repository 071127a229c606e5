/*
 * ZhiZhu sends HTTP requests to a changeable target URL through an OkHttp client derived from an
 * implicit default client. Each verb helper builds a body where one is needed and hands it to
 * method. method sets the verb and URL on one shared request builder, builds the request and the
 * client, then runs the blocking call in a Future on the implicit ExecutionContext.
 */
package im.xun.zhizhu

import okhttp3._
import scala.concurrent._

class ZhiZhu
(url: String)
(implicit default: OkHttpClient, ec: ExecutionContext)
  extends ZhiZhuExtra
{
  /**
   * method reads this at each call, so url(...) changes only the requests sent after it.
   */
  var target = url
  val requestBuilder = new Request.Builder
  val clientBuilder = default.newBuilder
  lazy val session = new Session() // new session for every zhizhu

  def url(newTarget: String) {
    target = newTarget
  }

  def get(): Future[Response] = method("GET")

  def postFile(fileName: String): Future[Response] = {
    // The suffix picks the type: "notes.md" gives text/x-markdown, "data.json" gives
    // application/json, and "a.txt" throws before any request is made.
    val mediaType =
      if (fileName.endsWith(".md") || fileName.endsWith(".markdown"))
        "text/x-markdown"
      else if (fileName.endsWith(".json"))
        "application/json"
      else sys.error("Unknown file type, use postFile(fileName: String, mediaType: String) instead")
    postFile(fileName, mediaType)
  }

  def postFile(fileName: String, mediaType: String): Future[Response] = {
    val file = new java.io.File(fileName)
    // A missing file throws here, on the caller's thread, rather than failing the returned Future.
    assert(file.exists(), "File not exists! " + file)
    val data = RequestBody.create(MediaType.parse(mediaType), file)
    method("POST", data)
  }

  def postFileMultipart(fileName: String): Future[Response] = {
    val file = new java.io.File(fileName)
    assert(file.exists(), "File not exists! " + file)
    val boundary = "----WebKitFormBoundaryF4ltWBBOYpbIytAK"
    // Sends one form field named "file", with filename "blob" and an octet-stream body, under a
    // fixed boundary.
    val multipartBody = new MultipartBody.Builder(boundary)
      .setType(MultipartBody.FORM)
      .addFormDataPart("file", "blob", RequestBody.create(MediaType.parse("application/octet-stream"), file))
      .build

    method("POST", multipartBody)
  }

  def post(raw: String, mediaType: String = "application/json"): Future[Response] = {
    val data = RequestBody.create(MediaType.parse(mediaType), raw)
    method("POST", data)
  }

  def delete(): Future[Response] = method("DELETE")
  def head(): Future[Response] = method("HEAD")
  def patch(): Future[Response] = method("PATCH", RequestBody.create(null, ""))

  def put(raw: String, mediaType: String = "application/json"): Future[Response] = {
    val data = RequestBody.create(MediaType.parse(mediaType), raw)
    method("PUT", data)
  }

  def method(mtd: String, data: RequestBody = null)
            (implicit ec: ExecutionContext) : Future[Response] = {
    // OkHttp rejects a null body for POST, PUT and PATCH and a body for GET and HEAD.
    requestBuilder.method(mtd, data)
    requestBuilder.url(target)
    // Request and client are built before the Future starts, so later changes to target do not
    // affect this call. execute blocks a thread of ec, and a network error fails the Future.
    val request = requestBuilder.build
    val client = clientBuilder.build
    Future{
      client.newCall(request).execute
    }
  }
}
