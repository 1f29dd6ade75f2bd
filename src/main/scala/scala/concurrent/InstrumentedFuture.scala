package scala.concurrent

import impl.Promise.DefaultPromise
import scala.util.{Success, Failure}
import scala.util.control.NonFatal

object InstrumentedFuture {
  final def apply[T](body: => T)(implicit executor: ExecutionContext): Future[T] = {
    val runnable = new InstrumentedPromiseCompleter[T](body, executor)
    executor.prepare.execute(runnable)
    runnable.promise.future
  }

  final def delegate[T](body: => Future[T])(implicit executor: ExecutionContext): Future[T] = {
    val runnable = new InstrumentedPromiseCompleter[Future[T]](body, executor)
    executor.prepare.execute(runnable)
    // Flatten yields the inner future's result, or the exception body itself threw.
    runnable.promise.future.flatten
  }
}

/** This is used to complete a Promise (produced by InstrumentedFuture(...))
 *
 *  The result of the body computation (of type T) is `complete`d into the Promise.
 *  This contains the instrumentation calls reporting that the Runnable is scheduled,
 *  started and completed.
 */
class InstrumentedPromiseCompleter[T](body: => T, executor: ExecutionContext) extends Runnable {
  val promise     = new DefaultPromise[T]()
  /**
   * Built in the constructor, so the scheduled report is made before execute is called. It is null
   * when instrumentation is off.
   */
  private[this] val context = if (scala.concurrent.impl.Promise.cnmHasInstrumentation) {
    scala.concurrent.impl.Promise.cnmInstrumentation.futureRunnableScheduled(promise, executor)
  } else null

  override def run(): Unit = {
    val startedContext = if (scala.concurrent.impl.Promise.cnmHasInstrumentation) {
      scala.concurrent.impl.Promise.cnmInstrumentation.futureRunnableStarted(promise, executor, context)
    } else null

    // Only non-fatal throwables become a Failure. A fatal one escapes run, which leaves the
    // promise incomplete and skips the completed report.
    promise.complete(try Success(body) catch { case NonFatal(e) ⇒ Failure(e) })

    if (scala.concurrent.impl.Promise.cnmHasInstrumentation) {
      scala.concurrent.impl.Promise.cnmInstrumentation.futureRunnableCompleted(promise, executor, startedContext)
    }
  }
}
