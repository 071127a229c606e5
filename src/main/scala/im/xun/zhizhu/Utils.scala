package im.xun.zhizhu

import java.io.PrintWriter
import okhttp3.Response
import org.json4s.DefaultFormats
import org.json4s.native.JsonMethods
import org.json4s.native.Serialization

object Utils {

  def saveFile(resp: Response, fileName: String): Unit = {
    val pr = new PrintWriter(fileName);
    // string() reads the whole body into memory and closes it, so the response body cannot be read
    // again.
    // The writer is closed even when reading the body fails.
    try pr.print(resp.body.string) finally pr.close
  }

  def prettyJson(rawJson: String): String = {
    // writePretty needs an implicit Formats in scope.
    implicit val format = DefaultFormats
    val json = JsonMethods.parse(rawJson)
    return Serialization.writePretty(json)
  }
}
