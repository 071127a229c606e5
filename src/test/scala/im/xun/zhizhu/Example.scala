package im.xun.zhizhu

/**
 * The README's example: GETs the URL given as the first argument, then prints the status code and
 * the body.
 */
object Example {
  def main(args: Array[String]): Unit = {
    val response = args(0)
      .withHeader("Accept", "text/html, text/plain")
      .withVerbose(LOG_RESPONSE_HEADER)
      .get()
      .sync()
    println(response.code)
    println(response.body.string)
  }
}
