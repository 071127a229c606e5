/*
 * Implements OkHttp's Dns hook so hostnames are resolved through one fixed name server with
 * dnsjava instead of the system resolver. The constructor parses the server string, builds a
 * single SimpleResolver with the timeout, and every lookup call reuses it. Each lookup returns the
 * resolved addresses, or logs the failure and returns an empty list.
 */
package im.xun.zhizhu

import java.net.{InetAddress, InetSocketAddress}
import java.util.Collections

import okhttp3.Dns
import org.xbill.DNS.{Lookup, SimpleResolver}

import scala.collection.JavaConverters._
import scala.util.Try
/**
 *  OkHttp Dns that resolves through the given name server ("host" or "host:port", port defaults to 53).
 */
class DnsClient(nameServer: String, timeout: Int = 5) extends Dns with Log {

  val split: Array[String] = nameServer.split(":")
  val (host, port) = if (split.length == 2) (split(0), split(1).toInt) else (nameServer, 53)

  log.debug(s"DnsServer $host $port")

  val dnsServer = new InetSocketAddress(InetAddress.getByName(host), port)

  val resolver = new SimpleResolver()

  resolver.setAddress(dnsServer)
  resolver.setTimeout(timeout)

  /**
   * An empty list means this lookup found no addresses.
   */
  def resolverError(err: String): java.util.List[InetAddress] = {
    log.error(s"DnsClient Error: $err")
    Collections.emptyList()
  }

  override def lookup(hostname: String): java.util.List[InetAddress] = {

    // Lookup queries A records by default, so each answer's rdata text is an address literal that
    // InetAddress.getByName parses.
    val look = new Lookup(hostname)
    look.setResolver(resolver)
    look.run()
    look.getResult match {

      case Lookup.SUCCESSFUL =>
        // Any parse exception discards the whole answer list.
        Try(look.getAnswers.map(_.rdataToString()).map(InetAddress.getByName).toList.asJava)
          .getOrElse(resolverError("Fail to parse dns record!"))
      case err: Int =>
        val errMap = Map[Int, String] (
          Lookup.UNRECOVERABLE -> "The lookup failed due to a data or server error.",
          Lookup.TRY_AGAIN -> "The lookup failed due to a network error.",
          Lookup.HOST_NOT_FOUND -> "The host does not exist.",
          Lookup.TYPE_NOT_FOUND -> "The host exists, but has no records associated with the queried type."
      )
      // Codes outside the map, such as 7, are logged as "UnKnown Error: 7".
      resolverError(errMap.getOrElse(err, s"UnKnown Error: $err"))
    }
  }

}
