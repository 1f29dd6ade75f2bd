/*
 * Checks, in order, the notes the stub instrumentation records for router sends and instrumented
 * futures. The executor runs each task on the calling thread, so every future is complete when
 * apply or delegate returns.
 */
package scala.concurrent

import akka.routing.Example
import cinnamon.instrument.Instrumentation
import org.junit.Assert._
import org.junit.Test
import scala.util.{Failure, Success}

class InstrumentationTest {
  implicit val callingThread: ExecutionContext = ExecutionContext.fromExecutor(_.run())
  Instrumentation.on = true
  // Notes and the on flag are global; each test resets them in its constructor, as JUnit makes a
  // fresh instance per test method.
  Instrumentation.notes.clear()

  private def notes(expected: String*): Unit = assertEquals(expected.toList, Instrumentation.notes.toList)

  @Test def router(): Unit = {
    Example.send("m")(Instrumentation.note("sent"))
    val thrown = new RuntimeException("send failed")
    try { Example.send("t")(throw thrown); fail() } catch { case e: RuntimeException => assertSame(thrown, e) }
    Instrumentation.on = false
    Example.send("off")(Instrumentation.note("sent off"))
    // The completed note for t appears even though its send threw.
    notes("m received after m told", "sent", "m completed after m received after m told",
      "t received after t told", "t completed after t received after t told", "sent off")
  }

  @Test def apply(): Unit = {
    assertEquals(Some(Success(3)), InstrumentedFuture(1 + 2).value)
    notes("scheduled", "started after scheduled", "completed with Success(3) after started after scheduled")
    Instrumentation.notes.clear()
    val fatal = new InterruptedException
    // NonFatal excludes InterruptedException, so it escapes run to the caller and no completed
    // note follows.
    try { InstrumentedFuture(throw fatal); fail() } catch { case e: InterruptedException => assertSame(fatal, e) }
    notes("scheduled", "started after scheduled")
  }

  @Test def delegate(): Unit = {
    assertEquals(Some(Success("x")), InstrumentedFuture.delegate(Future.successful("x")).value)
    val thrown = new RuntimeException("body failed")
    assertEquals(Some(Failure(thrown)), InstrumentedFuture.delegate[String](throw thrown).value)
  }
}
