// Stand-in for the agent that loads the templates, which is not in this repository: it adds the
// members that the agent gives akka and Scala, and notes each report instead of sending it on.
package cinnamon {
  package agent.api {
    object OriginalMethod {
      val original = new ThreadLocal[() => Unit]
      def callVoid(): Unit = original.get()()
    }
  }

  package instrument {
    object Instrumentation {
      @volatile var on = false
      val notes = scala.collection.mutable.ListBuffer[String]()
      def note(s: String): String = synchronized { println(s); notes += s; s }

      def routerActorReceived(router: Any, message: Any, context: AnyRef): AnyRef = note(s"$message received after $context")
      def routerActorCompleted(router: Any, message: Any, context: AnyRef): AnyRef = note(s"$message completed after $context")
      def futureRunnableScheduled(promise: Any, executor: Any): AnyRef = note("scheduled")
      def futureRunnableStarted(promise: Any, executor: Any, context: AnyRef): AnyRef = note(s"started after $context")
      def futureRunnableCompleted(promise: scala.concurrent.Promise[_], executor: Any, context: AnyRef): AnyRef =
        note(s"completed with ${promise.future.value.get} after $context")
    }

    package akka {
      object ActorInstrumentation {
        def isEnabled(system: Any): Boolean = Instrumentation.on
      }
    }
  }
}

package akka {
  import cinnamon.instrument.Instrumentation
  import dispatch.Envelope

  package object routing {
    implicit class InstrumentedSystem(system: actor.ActorSystemImpl) {
      def instrumentation = Instrumentation
    }
    implicit class EnvelopeContext(companion: Envelope.type) {
      def getContext(told: Envelope): AnyRef = s"${told.message} told" // the context kept from the tell
    }
  }
}

package scala.concurrent {
  import cinnamon.instrument.Instrumentation

  package object impl {
    implicit class PromiseInstrumentation(companion: Promise.type) {
      def cnmHasInstrumentation = Instrumentation.on
      def cnmInstrumentation = Instrumentation
    }
  }
}
