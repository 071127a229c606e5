package im.xun.zhizhu

import org.slf4j.{Logger, LoggerFactory}

/**
 * Gives the class that mixes it in a logger named after that class.
 */
trait Log {
  val log: Logger = LoggerFactory.getLogger(getClass)
}
