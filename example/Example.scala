/*
 * Sends each argument through the instrumented router cell, parking the real send in a
 * thread-local first, then prints the arguments joined through a delegated instrumented future.
 */
package akka.routing

import akka.actor.ActorRef
import akka.dispatch.Envelope
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.Instrumentation
import scala.concurrent.{Await, InstrumentedFuture}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.Duration

object Example {
  def send(message: Any)(original: => Unit): Unit = {
    // Stored unevaluated; it runs only when callVoid reads it on this thread.
    OriginalMethod.original.set(() => original)
    new InstrumentedRoutedActorCell().aroundSendMessage(Envelope(message, ActorRef.noSender))
  }

  def main(args: Array[String]): Unit = {
    Instrumentation.on = true
    for (message <- args) send(message)(println(s"sent $message"))
    println(Await.result(InstrumentedFuture.delegate(InstrumentedFuture(args.mkString(" "))), Duration.Inf))
  }
}
